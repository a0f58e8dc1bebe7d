package com.Melvelin

const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
/**
 * One log tag shared across the package as a top-level constant.
 */
const val TAG = "MainActivity"
