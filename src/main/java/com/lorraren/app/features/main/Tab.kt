/*
 * Tab ordinals also index the tab bar items and containers.
 */
package com.lorraren.app.features.main

enum class Tab { TO_PREPARE, READY, WAREHOUSE, ACCOUNT }
