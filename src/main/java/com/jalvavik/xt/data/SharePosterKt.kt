package com.jalvavik.xt.data
