package app.cloud

fun i.h.a.a.toNetItem(startPath: String): NetItem {
    return NetItem(this).apply {
        path = path.replace(startPath, "")
    }
}
