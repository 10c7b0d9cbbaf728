/*
 * Holds one ticker's code, label and symbol.
 */
package com.torrolix.alarm

data class Ticker(val code: String, val label: String, val symbol: String)
