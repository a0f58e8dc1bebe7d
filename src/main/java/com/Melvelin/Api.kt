package com.Melvelin

//API base URL; the system property "melvelin.baseUrl" points the app at another server
val baseUrl: String = System.getProperty("melvelin.baseUrl", "https://appserver.example/api/")
