package com.jalvavik.xt.ui.screens

// ──────────────────────────────────────────────
// 开局 5 种洗牌视觉
// ──────────────────────────────────────────────
enum class ShuffleStyle { SWEEP, SNAKE, RANDOM_HOP, SPIRAL, SLOT_MACHINE }
