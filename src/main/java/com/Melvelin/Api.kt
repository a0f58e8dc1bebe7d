package com.Melvelin

//API base URL
const val baseUrl = "https://appserver.example/api/"
