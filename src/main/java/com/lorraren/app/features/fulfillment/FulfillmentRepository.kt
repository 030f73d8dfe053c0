package com.lorraren.app.features.fulfillment

// Ids may come hyphenated or as bare hex; compare them as bare hex,
// ignoring case.
fun sameId(a: String, b: String): Boolean =
    a.replace("-", "").equals(b.replace("-", ""), ignoreCase = true)
