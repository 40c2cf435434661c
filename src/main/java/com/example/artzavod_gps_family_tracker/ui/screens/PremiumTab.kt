package com.example.artzavod_gps_family_tracker.ui.screens

// Вкладки раздела Premium
internal enum class PremiumTab { Plan, Subscriptions, Payments, Prices }
