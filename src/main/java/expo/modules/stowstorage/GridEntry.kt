package expo.modules.stowstorage

/** One grid cell: an app, or a folder (app null) of up to four members; equality drives the diff. */
internal data class GridEntry(val id: String, val name: String, val app: GridApp?, val members: List<GridApp>)
