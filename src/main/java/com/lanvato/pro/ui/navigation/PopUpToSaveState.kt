package com.lanvato.pro.ui.navigation
