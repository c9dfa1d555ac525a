/*
 * Keeps the app's user state (welcome and hint flags, unlock points, favorites, seen cards, draw
 * history, appearance, settings dot, QR choice) in one StateFlow and mirrors it to DataStore. The
 * constructor blocks once to load the stored values, so callers never see the bare defaults. Every
 * intent method goes through mutate, which swaps the in-memory State synchronously and then queues
 * a full rewrite of all keys on a dispatcher that runs one write at a time. Favoriting and social
 * shares add unlock points, and crossing a hidden deck's threshold raises pendingUnlock and the
 * settings dot. Separate flows carry a toast message and a pending APK update found by an injected
 * UpdateChecker.
 */
package com.jalvavik.xt.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import java.util.Calendar

/**
 * 全局应用状态仓库。持有解锁点数、收藏、历史、抽过的卡、偏好等，并把所有状态持久化到 DataStore。
 *
 * 设计要点：
 *  - 状态通过 StateFlow 暴露。
 *  - 所有 mutator 同步更新内存 State 后，都把整个 State 写盘一次；写盘用 dataStore.edit 包裹。
 *  - 持久化协程跑在单并发 dispatcher 上，保证写盘顺序。
 *
 * 解锁点数规则：
 *  - recordShare(isSocial=true) +1
 *  - 收藏某张卡 +1（取消收藏不扣）
 */
class AppStore(
    private val context: Context,
    val library: ContentLibrary,
    private val scope: CoroutineScope,
) {

    /** 应用更新检查（可选，通过 bindUpdateChecker 注入）。 */
    private var updateChecker: UpdateChecker? = null

    /**
     * Until this is called, checkForUpdatesManually reports Failed immediately without launching
     * anything.
     */
    fun bindUpdateChecker(checker: UpdateChecker) {
        updateChecker = checker
    }

    /**
     * 待展示的 APK 更新。AppStore 不负责安装，只记录最新一条候选项，
     * 由 UI 层据此渲染更新入口或弹窗。
     */
    private val _pendingApkUpdate = MutableStateFlow<RemoteManifest?>(null)
    val pendingApkUpdate: StateFlow<RemoteManifest?> = _pendingApkUpdate.asStateFlow()

    /**
     * Holds only the latest candidate and is never persisted, so it is lost when the store is
     * recreated.
     */
    fun setPendingApkUpdate(m: RemoteManifest) {
        _pendingApkUpdate.value = m
    }

    fun clearPendingApkUpdate() {
        _pendingApkUpdate.value = null
    }

    /**
     * 手动检查更新：绕过节流检查一次，拿到结果后回调 [onResult]。
     */
    fun checkForUpdatesManually(onResult: (UpdateResult) -> Unit = {}) {
        // Copying the field to a local lets the null check smart-cast, and a later rebind cannot
        // change the checker used by this call.
        val checker = updateChecker
        if (checker == null) {
            onResult(UpdateResult.Failed("更新组件未就绪"))
            return
        }
        // In this branch onResult runs inside the coroutine on the scope's dispatcher, whereas the
        // null branch above calls it synchronously on the caller's thread.
        scope.launch {
            val result = checker.checkOnce(bypassThrottle = true)
            // Other results leave any earlier pending update untouched.
            if (result is UpdateResult.ApkAvailable) {
                _pendingApkUpdate.value = result.manifest
            }
            onResult(result)
        }
    }

    /**
     * Serialized mirror of DrawHistoryItem: mutate maps history items into it, and init maps them
     * back.
     */
    @Serializable
    private data class HistoryEntry(
        val cardId: String,
        val deckId: String,
        val drawnAtMillis: Long,
    )

    /**
     * Each field is written by mutate and read back in init under its own key, so a new field
     * needs both a write and a read to survive restarts.
     */
    data class State(
        val hasSeenWelcome: Boolean = false,
        val hasSeenFirstDrawHint: Boolean = false,
        val unlockPoints: Int = 0,
        val favoriteCardIds: Set<String> = emptySet(),
        val seenCardIds: Set<String> = emptySet(),
        val drawHistory: List<DrawHistoryItem> = emptyList(),
        val appearance: AppearancePreference = AppearancePreference.SYSTEM,
        val hasDotForSettings: Boolean = false,
        val shareIncludesQR: Boolean = true,
    )

    /**
     * These defaults are replaced in init before the instance is returned.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** 跨阈值的新解锁弹窗事件（最多一条）。 */
    private val _pendingUnlock = MutableStateFlow<CardDeck?>(null)
    /**
     * Holds at most one deck, and a second crossing before dismissPendingUnlock overwrites the
     * first.
     */
    val pendingUnlock: StateFlow<CardDeck?> = _pendingUnlock.asStateFlow()

    /** 简单 Toast 流（用于"点数 +1 再多攒几次会解锁隐藏卡"这类引导）。 */
    private val _toast = MutableStateFlow<String?>(null)
    /**
     * StateFlow drops a value equal to the current one, so the same message shown twice without
     * clearToast is emitted only once.
     */
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * 持久化协程的执行池：单并发，保证写盘顺序与 mutate 调用顺序一致。
     */
    private val persistDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * runBlocking stalls the constructing thread until the read finishes, and a malformed stored
     * JSON string makes decodeFromString throw out of the constructor.
     */
    init {
        /**
         * The first DataStore read finishes before the store is handed out, so no change made
         * through it can be overwritten by the stored values. Missing keys fall back to the State()
         * defaults, with shareIncludesQR defaulting to true.
         */
        runBlocking(Dispatchers.IO) {
            // first() takes a single snapshot; later external changes to the file are not
            // observed.
            val prefs = context.dataStore.data.first()
            _state.value = State(
                hasSeenWelcome = prefs[Keys.hasSeenWelcome] ?: false,
                hasSeenFirstDrawHint = prefs[Keys.hasSeenFirstDrawHint] ?: false,
                unlockPoints = prefs[Keys.unlockPoints] ?: 0,
                favoriteCardIds = prefs[Keys.favoritesJson]
                    ?.let { json.decodeFromString(SetSerializer(String.serializer()), it) } ?: emptySet(),
                seenCardIds = prefs[Keys.seenCardsJson]
                    ?.let { json.decodeFromString(SetSerializer(String.serializer()), it) } ?: emptySet(),
                drawHistory = prefs[Keys.historyJson]
                    ?.let { json.decodeFromString<List<HistoryEntry>>(it).map { e ->
                        DrawHistoryItem(e.cardId, e.deckId, e.drawnAtMillis)
                    } } ?: emptyList(),
                appearance = AppearancePreference.fromRaw(prefs[Keys.appearance]),
                hasDotForSettings = prefs[Keys.hasDotForSettings] ?: false,
                shareIncludesQR = prefs[Keys.shareIncludesQR] ?: true,
            )
        }
    }

    /** 给分享组件等其它 object 借用 AppStore 的 scope。 */
    val shareScope: CoroutineScope get() = scope

    // region intent

    fun completeWelcome() = mutate { it.copy(hasSeenWelcome = true) }
    fun completeFirstDrawHint() = mutate { it.copy(hasSeenFirstDrawHint = true) }
    /**
     * Like its neighbours, this rewrites every key even when the value is unchanged.
     */
    fun setAppearance(pref: AppearancePreference) = mutate { it.copy(appearance = pref) }
    fun setShareIncludesQR(on: Boolean) = mutate { it.copy(shareIncludesQR = on) }

    /** 清掉设置入口上的光点。 */
    fun dismissSettingsDot() {
        // Returning early avoids a disk write when the dot is already clear.
        if (!_state.value.hasDotForSettings) return
        mutate { it.copy(hasDotForSettings = false) }
    }

    /**
     * BASIC decks are always open; others open once points reach the threshold, e.g. 3 points
     * opens a deck with unlockShareCount 3.
     */
    fun isUnlocked(deck: CardDeck): Boolean = deck.type == DeckType.BASIC ||
        _state.value.unlockPoints >= deck.unlockShareCount

    fun unlockedDecks(): List<CardDeck> = library.decks.filter { isUnlocked(it) }

    /** 抽一张卡。from 为空时表示"全局随机"（从所有已解锁牌库里抽）。 */
    fun draw(from: CardDeck? = null): JalvaVik {
        // A given deck is drawn from even if locked. An empty pool makes random() throw
        // NoSuchElementException.
        val pool = from?.cards ?: unlockedDecks().flatMap { it.cards }
        val card = pool.random()
        val newItem = DrawHistoryItem(card.id, card.deckId, System.currentTimeMillis())
        mutate {
            // Newest entry goes first and the list is cut to 30, so the oldest entry drops on the
            // 31st draw; re-adding a seen id leaves the set unchanged.
            it.copy(
                seenCardIds = it.seenCardIds + card.id,
                drawHistory = (listOf(newItem) + it.drawHistory).take(30),
            )
        }
        return card
    }

    /** 收藏/取消收藏。仅**新收藏**增加解锁点；返回新状态变更方向。 */
    fun toggleFavorite(cardId: String): Boolean {
        // on is true when this call adds the favorite, false when it removes it.
        val current = _state.value.favoriteCardIds
        val on = cardId !in current
        val newSet = if (on) current + cardId else current - cardId
        // 新收藏且尚未看过首次引导时，稍后关闭首次引导。
        val firstHint = !_state.value.hasSeenFirstDrawHint && on
        // mutate runs its transform synchronously, so crossed is already set when checked after
        // the call.
        var crossed: CardDeck? = null
        mutate { s ->
            var newState = s.copy(favoriteCardIds = newSet)
            if (on) {
                // Only adding a favorite adds a point; removing one leaves the point total as it
                // was.
                val (afterBump, deck) = bumpPointsApply(newState, 1)
                newState = afterBump
                crossed = deck
            }
            newState
        }
        crossed?.let {
            _pendingUnlock.value = it
            // Separate mutate, so a crossing costs two queued disk writes.
            mutate { s -> s.copy(hasDotForSettings = true) }
        }
        // 首次引导 Toast：
        //  - 只在新收藏且本次未触发解锁的情况下弹（避免和解锁弹窗叠加）；
        //  - hasSeenFirstDrawHint 一次性关闭，无论 toast 是否弹出都关。
        if (firstHint && crossed == null) {
            // Both branches clear the flag; only the no-unlock branch shows the toast.
            mutate { it.copy(hasSeenFirstDrawHint = true) }
            showToast("+1，再多攒几次会解锁隐藏卡 ✨")
        } else if (firstHint) {
            mutate { it.copy(hasSeenFirstDrawHint = true) }
        }
        return on
    }

    /**
     * 分享成功回调：social 路径 +1 解锁点；非 social 不计。
     * 返回本次跨过解锁阈值的牌库（若有）。
     */
    fun recordShare(isSocial: Boolean): CardDeck? {
        // Non-social shares change no state and return null.
        if (!isSocial) return null
        // Shares the one-time hint flag with toggleFavorite, so whichever happens first consumes
        // it.
        val isFirst = !_state.value.hasSeenFirstDrawHint
        var crossed: CardDeck? = null
        mutate { s ->
            val (after, deck) = bumpPointsApply(s, 1)
            crossed = deck
            after
        }
        crossed?.let {
            _pendingUnlock.value = it
            mutate { s -> s.copy(hasDotForSettings = true) }
        }
        // 首次分享时关闭首次引导；若本次已触发解锁弹窗则不弹 Toast。
        if (isFirst && crossed == null) {
            mutate { it.copy(hasSeenFirstDrawHint = true) }
            showToast("+1，再多攒几次会解锁隐藏卡 ✨")
        } else if (isFirst) {
            mutate { it.copy(hasSeenFirstDrawHint = true) }
        }
        return crossed
    }

    fun dismissPendingUnlock() { _pendingUnlock.value = null }

    fun showToast(msg: String) { _toast.value = msg }
    fun clearToast() { _toast.value = null }

    /**
     * History keeps at most 30 entries, so this never reports more than 30 even if more draws
     * happened today.
     */
    fun todayDrawCount(): Int {
        // Calendar-day based：drawnAtMillis 与当前时间落在同一年的同一天的计为今天。
        // 跨午夜 / 跨时区行为按系统默认 TimeZone。
        val today = Calendar.getInstance()
        return _state.value.drawHistory.count { item ->
            val c = Calendar.getInstance().apply { timeInMillis = item.drawnAtMillis }
            c.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        }
    }

    // endregion

    // region 内部

    private fun bumpPointsApply(s: State, delta: Int): Pair<State, CardDeck?> {
        // Reports the HIDDEN deck whose threshold lies in (before, after] with the lowest
        // threshold: before 2, delta 1 gives after 3, so a deck at 3 is crossed while ones at 2 or
        // 4 are not. Only one deck is returned even if several are crossed.
        val before = s.unlockPoints
        val after = before + delta
        val crossed = library.decks
            .filter { it.type == DeckType.HIDDEN && before + 1 <= it.unlockShareCount && it.unlockShareCount <= after }
            .minByOrNull { it.unlockShareCount }
        return s.copy(unlockPoints = after) to crossed
    }

    /**
     * 每次调用都把当前 State 完整写回 DataStore。
     *
     * 写盘放在单并发调度器上：mutate 调用顺序被严格串联
     * （避免多个写任务异步乱序导致旧值覆盖新值）。
     */
    private fun mutate(transform: (State) -> State) {
        // The transform and the state swap run on the caller's thread, so collectors see the new
        // State before it reaches disk.
        val old = _state.value
        val new = transform(old)
        _state.value = new
        // The write captures this call's snapshot; with one write running at a time, a write that
        // finishes later overwrites an earlier one.
        scope.launch(persistDispatcher) {
            context.dataStore.edit { prefs ->
                prefs[Keys.hasSeenWelcome] = new.hasSeenWelcome
                prefs[Keys.hasSeenFirstDrawHint] = new.hasSeenFirstDrawHint
                prefs[Keys.unlockPoints] = new.unlockPoints
                // Sets and history are stored as JSON strings, matching the decoders in init.
                prefs[Keys.favoritesJson] = json.encodeToString(SetSerializer(String.serializer()), new.favoriteCardIds)
                prefs[Keys.seenCardsJson] = json.encodeToString(SetSerializer(String.serializer()), new.seenCardIds)
                prefs[Keys.historyJson] = json.encodeToString(
                    ListSerializer(HistoryEntry.serializer()),
                    new.drawHistory.map { HistoryEntry(it.cardId, it.deckId, it.drawnAtMillis) },
                )
                // toRaw must stay the inverse of AppearancePreference.fromRaw used in init.
                prefs[Keys.appearance] = new.appearance.toRaw()
                prefs[Keys.hasDotForSettings] = new.hasDotForSettings
                prefs[Keys.shareIncludesQR] = new.shareIncludesQR
            }
        }
    }

    // endregion
}
