/*
 * Shows a grid of app icons and folders, or a single-column text list, built from a JSON string,
 * and reports every user action to JavaScript as one event whose "type" field names the action.
 * setItems parses the JSON into entries and diffs them into the RecyclerView adapter; each Tile
 * draws its entry on a Canvas and gets icons through GridArtwork. Touches pass through
 * dispatchTouchEvent, which marks scroll gestures, then an item touch listener for blank-area
 * presses, ItemTouchHelper for drag reordering, and the Tile click and touch handlers. All of
 * these read the shared fields source, target, scrollGesture, editing and enabledPane. While the
 * pane is inactive, emit drops every event.
 */
package expo.modules.stowstorage

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.hypot
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// Native app grid. Dragging reorders cells live; releasing over another cell emits a "drop"
// event naming the hovered target.
class StowAppsView(context: Context, appContext: AppContext) : ExpoView(context, appContext), ReactPointerEventsView {
  /**
   * All events go through this one dispatcher; emit adds the "type" key to each payload.
   */
  private val onGridAction by EventDispatcher<Map<String, Any?>>()
  override val shouldUseAndroidLayout = true
  /**
   * React treats only this view, not its native children, as a touch target.
   */
  override fun getPointerEvents() = PointerEvents.BOX_ONLY

  private val density = resources.displayMetrics.density
  private val list = RecyclerView(context)
  private val adapter = GridAdapter()
  /**
   * Starts at four columns; columns() replaces the span count once a width is known.
   */
  private val manager = GridLayoutManager(context, 4)
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * onMove reorders this list in place during a drag, so the "order" sent with a drop is the live
   * arrangement.
   */
  private var entries = mutableListOf<GridEntry>()
  private var enabledPane = true
  private var ink = Color.WHITE
  private var surface = Color.DKGRAY
  private var navigationScope = ""
  /**
   * Holds the last string setItems accepted, so an identical call skips parsing and diffing.
   */
  private var lastJson = ""
  /**
   * Id of the entry being dragged; null whenever no drag is in progress.
   */
  private var source: String? = null
  /**
   * Id of the cell most recently swapped with the dragged one. It is not necessarily the cell
   * under the finger at release.
   */
  private var target: String? = null
  /**
   * Uptime when the target last changed; it drives the outline strength and the "heldMs" value.
   */
  private var targetAt = 0L
  /**
   * Uptime of the last drag release; clicks within 200 ms of it are ignored.
   */
  private var releasedAt = 0L
  private var touchX = 0f
  private var touchY = 0f
  private var restore = 0
  private var resetKey: String? = null
  /**
   * Uptime of the last nonzero scroll delta; a touch within 150 ms of it counts as a scroll.
   */
  private var lastScrollAt = 0L
  /**
   * Generated once, so performAccessibilityAction can recognise the custom Manage action.
   */
  private val manageAction = View.generateViewId()
  /**
   * Set by dispatchTouchEvent and read by the long-press, drag, click and badge handlers.
   */
  internal var scrollGesture = false
  /**
   * Switches to one text column with no artwork; rows shrink from 88 dp to 64 dp.
   */
  @Volatile private var textOnly = false
  private var editing = false

  init {
    // Runs before any tile can look up or request artwork.
    GridArtwork.configure(context)
    list.layoutManager = manager
    list.adapter = adapter
    list.setHasFixedSize(true)
    list.setItemViewCacheSize(24)
    list.overScrollMode = View.OVER_SCROLL_NEVER
    (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    list.itemAnimator?.moveDuration = 110
    list.itemAnimator?.addDuration = 140
    list.itemAnimator?.removeDuration = 120
    addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        // Only actual movement is recorded, so the 150 ms window starts after the list last moved.
        if (dx != 0 || dy != 0) lastScrollAt = SystemClock.uptimeMillis()
      }

      override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
          // Reported in dp, the unit setOffset expects; for example, 660 px at density 3 is sent
          // as 220.
          emit("offset", mapOf("offset" to (rv.computeVerticalScrollOffset() / density).toDouble()))
        }
      }
    })

    // Becomes true once a long press on empty space has emitted "edit", so the matching release
    // does not also emit "empty".
    var blankHeld = false
    val detector =
      GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
          // Returning true keeps the detector tracking the sequence so it can report a long press.
          override fun onDown(event: MotionEvent) = true
          override fun onLongPress(event: MotionEvent) {
            // A long press counts only on blank space; long presses on cells start a drag instead.
            if (enabledPane && !scrollGesture && list.findChildViewUnder(event.x, event.y) == null) {
              blankHeld = true
              emit("edit")
            }
          }
        },
      )
    list.addOnItemTouchListener(
      object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
          // Cleared at the start of each touch sequence.
          if (e.actionMasked == MotionEvent.ACTION_DOWN) blankHeld = false
          detector.onTouchEvent(e)
          // A tap released on empty space while editing emits "empty".
          if (e.actionMasked == MotionEvent.ACTION_UP && editing && !scrollGesture && !blankHeld &&
            rv.findChildViewUnder(e.x, e.y) == null
          ) emit("empty")
          // Returning false lets RecyclerView and ItemTouchHelper still receive every event.
          return false
        }
      },
    )

    ItemTouchHelper(
      object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
        0,
      ) {
        // A drag starts on long press only while the pane is active and the touch has not become a
        // scroll.
        override fun isLongPressDragEnabled() = enabledPane && !scrollGesture
        override fun isItemViewSwipeEnabled() = false
        override fun getMoveThreshold(holder: RecyclerView.ViewHolder) = 0.15f

        // Pick the candidate whose center is nearest the dragged view's center; it must be at
        // least 8dp closer than the dragged view's own slot.
        override fun chooseDropTarget(
          selected: RecyclerView.ViewHolder,
          dropTargets: MutableList<RecyclerView.ViewHolder>,
          curX: Int,
          curY: Int,
        ): RecyclerView.ViewHolder? {
          // curX and curY give the dragged view's top-left corner; adding half its size gives its
          // center.
          val cx = curX + selected.itemView.width / 2.0
          val cy = curY + selected.itemView.height / 2.0
          fun distance(holder: RecyclerView.ViewHolder) = Math.hypot(
            cx - (holder.itemView.left + holder.itemView.width / 2.0),
            cy - (holder.itemView.top + holder.itemView.height / 2.0),
          )
          val nearest = dropTargets.minByOrNull(::distance) ?: return null
          // At density 3 the margin is 24 px. With the nearest candidate 50 px away and the
          // dragged view's own slot 70 px away, 74 < 70 fails and the result is null; with the own
          // slot 80 px away, the candidate is returned.
          return if (distance(nearest) + 8 * density < distance(selected)) nearest else null
        }

        override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, state: Int) {
          super.onSelectedChanged(holder, state)
          // Only a drag start is handled here; a release arrives with a null holder and is handled
          // in clearView.
          if (state != ItemTouchHelper.ACTION_STATE_DRAG || holder == null) return
          val position = holder.bindingAdapterPosition
          // Guards against a holder without a valid adapter position, such as -1.
          if (position in entries.indices) {
            source = entries[position].id
            target = null
            targetAt = 0L
            emit("begin")
          }
        }

        override fun onMove(
          rv: RecyclerView,
          from: RecyclerView.ViewHolder,
          to: RecyclerView.ViewHolder,
        ): Boolean {
          val oldPosition = from.bindingAdapterPosition
          val newPosition = to.bindingAdapterPosition
          // Stale positions and moves to the same slot are refused.
          if (oldPosition !in entries.indices || newPosition !in entries.indices || oldPosition == newPosition) return false
          val hovered = entries[newPosition].id
          // The target and its timer change only when a different cell becomes hovered.
          if (target != hovered) {
            val previous = target
            target = hovered
            targetAt = SystemClock.uptimeMillis()
            // Repaints the old target to drop its outline and the new one to draw a faint outline.
            invalidateEntry(previous)
            invalidateEntry(hovered)
            // After 650 ms onDraw strengthens the outline; this delayed repaint shows that change,
            // but only if the same cell is still hovered during the same drag.
            rv.postDelayed({
              if (target == hovered && source != null) invalidateEntry(hovered)
            }, 650)
          }
          // The backing list moves before the adapter is notified, so positions stay in step.
          entries.add(newPosition, entries.removeAt(oldPosition))
          adapter.notifyItemMoved(oldPosition, newPosition)
          return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun clearView(rv: RecyclerView, holder: RecyclerView.ViewHolder) {
          super.clearView(rv, holder)
          // The values are copied and cleared before emitting, so listeners and redraws already
          // see no active drag.
          val dragged = source
          val stacked = target
          source = null
          target = null
          releasedAt = SystemClock.uptimeMillis()
          // "drop" is sent only if some cell was hovered; "heldMs" measures time since that target
          // was first hovered.
          if (dragged != null && stacked != null) {
            emit(
              "drop",
              mapOf(
                "source" to dragged,
                "target" to stacked,
                "heldMs" to (SystemClock.uptimeMillis() - targetAt).toDouble(),
                "order" to entries.map { it.id },
              ),
            )
          }
          emit("end")
          // A drag that never hovered another cell asks JavaScript to manage the dragged id.
          if (dragged != null && stacked == null) emit("manage", mapOf("id" to dragged))
          // Repaints every visible tile to clear any hover outline.
          for (index in 0 until rv.childCount) rv.getChildAt(index).invalidate()
        }
        override fun getAnimationDuration(rv: RecyclerView, type: Int, dx: Float, dy: Float) = 120L
      },
    ).attachToRecyclerView(list)
  }

  // Tracks whether the current touch sequence is a scroll rather than a tap or long press.
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchX = event.x
        touchY = event.y
        // A touch that lands while the list is moving, or just after it moved, counts as a scroll.
        scrollGesture = list.scrollState != RecyclerView.SCROLL_STATE_IDLE ||
          SystemClock.uptimeMillis() - lastScrollAt < 150
      }
      // Moving beyond the touch slop turns the touch into a scroll.
      MotionEvent.ACTION_MOVE ->
        if (hypot(event.x - touchX, event.y - touchY) > touchSlop) scrollGesture = true
      // A second finger or a cancel also counts as a scroll, so taps and long presses are ignored.
      MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> scrollGesture = true
    }
    // Events are always passed on; this method only records state.
    return super.dispatchTouchEvent(event)
  }

  private fun emit(type: String, extra: Map<String, Any?> = emptyMap()) {
    // While the pane is inactive, events are dropped rather than queued.
    if (enabledPane) onGridAction(mapOf("type" to type) + extra)
  }

  // Launch the package's launcher activity; if that isn't possible, ask JS to open it instead.
  private fun launchDirect(id: String) {
    try {
      // A null launch intent skips the block and falls through to "open". The NEW_TASK flag allows
      // starting from a context that is not an Activity.
      context.packageManager.getLaunchIntentForPackage(id)?.let { intent ->
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
      }
    } catch (_: Exception) {
      // Handled like a missing launch activity: fall through to the "open" event.
    }
    emit("open", mapOf("id" to id))
  }

  private fun invalidateEntry(id: String?) {
    if (id == null) return
    // Uses the same hash as getItemId, so findViewHolderForItemId finds the tile by its stable id.
    var stable = 1125899906842597L
    for (character in id) stable = 31 * stable + character.code
    // An entry with no bound holder, for example one off-screen, has nothing to repaint.
    list.findViewHolderForItemId(stable)?.itemView?.invalidate()
  }

  fun setItems(json: String) {
    // Compares raw strings, so equal data in different formatting is parsed again.
    if (lastJson == json) return
    // Malformed JSON is ignored, and the previous list and lastJson are kept.
    val array = try { JSONArray(json) } catch (_: Exception) { return }
    // Arrays longer than 2000 elements are rejected entirely.
    if (array.length() > 2000) return
    val next = buildList {
      for (index in 0 until array.length()) {
        // Elements that are not objects are skipped; missing fields become empty strings through
        // optString.
        val entry = array.optJSONObject(index) ?: continue
        val members = entry.optJSONArray("members")
        add(
          GridEntry(
            id = entry.optString("id"),
            name = entry.optString("name"),
            app = entry.optJSONObject("app")?.let(::parseApp),
            members = buildList {
              // A folder keeps at most four members, matching the 2 × 2 preview drawn in onDraw.
              for (memberIndex in 0 until min(members?.length() ?: 0, 4)) {
                members?.optJSONObject(memberIndex)?.let { add(parseApp(it)) }
              }
            },
          ),
        )
      }
    }
    // Updated only after parsing succeeds.
    lastJson = json
    val old = entries.toList()
    entries = next.toMutableList()
    // Diffs the snapshot against the new list; items match by id and contents by GridEntry
    // equality.
    DiffUtil.calculateDiff(
      object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = next.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
          old[oldItemPosition].id == next[newItemPosition].id
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
          old[oldItemPosition] == next[newItemPosition]
      },
    ).dispatchUpdatesTo(adapter)
  }

  private fun parseApp(entry: JSONObject) = GridApp(
    entry.optString("packageName"),
    entry.optString("name"),
    entry.optString("revision", "0"),
  )

  fun setTextOnly(value: Boolean) {
    if (textOnly == value) return
    textOnly = value
    // Sets the span count first, then rebinds every tile so onBindViewHolder applies the new row
    // height.
    columns()
    adapter.notifyDataSetChanged()
  }

  /**
   * Tab swipes are blocked while editing or while a cell is being dragged.
   */
  fun getTabSwipeBlocked() = editing || source != null
  /**
   * True while the user drags either the list itself or a cell.
   */
  fun getHandlingNativeGesture() = list.scrollState == RecyclerView.SCROLL_STATE_DRAGGING || source != null

  fun setEditing(value: Boolean) {
    if (editing != value) {
      editing = value
      // Repaints visible tiles so edit badges appear or disappear.
      for (index in 0 until list.childCount) list.getChildAt(index).invalidate()
    }
  }

  fun setActive(value: Boolean) {
    if (enabledPane == value) return
    enabledPane = value
    if (!value) {
      // Deactivation stops any fling and drops drag state; emit is already silenced by
      // enabledPane.
      list.stopScroll()
      source = null
      target = null
    } else {
      // On reactivation, visible tiles load artwork, since load() returned early while the pane
      // was inactive.
      for (index in 0 until list.childCount) (list.getChildViewHolder(list.getChildAt(index)) as? Holder)?.tile?.load()
    }
  }

  fun setPalette(foregroundHex: String, backgroundHex: String) {
    try {
      // If only the background fails to parse, the foreground is already applied.
      ink = Color.parseColor(foregroundHex)
      surface = Color.parseColor(backgroundHex)
    } catch (_: Exception) {
      // Colors that can't be parsed are ignored.
    }
    for (index in 0 until list.childCount) list.getChildAt(index).invalidate()
  }

  fun setNavigationScope(value: String) { navigationScope = value }
  fun resetScroll(key: String) {
    val previous = resetKey
    resetKey = key
    // The first call only records the key; a later call with a different key scrolls to the top.
    if (previous != null && previous != key) list.scrollToPosition(0)
  }
  fun setOffset(logicalPixels: Double) {
    // The offset arrives in dp and is converted to px, then applied after the pending layout.
    restore = (logicalPixels * density).toInt()
    list.post {
      val rowHeight = ((if (textOnly) 64 else 88) * density).toInt()
      // At density 2 with icons, rows are 176 px; a 500 px offset with four columns gives row 2,
      // position 8, and an offset of -148 px.
      manager.scrollToPositionWithOffset(restore / rowHeight * manager.spanCount, -(restore % rowHeight))
    }
  }

  private fun columns() {
    // Before the first layout the width is zero; onSizeChanged calls this again.
    if (width <= 0) return
    // Each column gets about 78 dp. For example, 1080 px at density 3 is 360 dp, giving 4 columns;
    // a 200 dp width gives 2, which is raised to 3.
    val count = if (textOnly) 1 else (width / density / 78).toInt().coerceIn(3, 6)
    if (manager.spanCount != count) manager.spanCount = count
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility != VISIBLE) return
    post {
      // Checked again because the pane or window state may change before the posted block runs.
      if (!enabledPane || windowVisibility != VISIBLE) return@post
      for (index in 0 until list.childCount) (list.getChildViewHolder(list.getChildAt(index)) as? Holder)?.tile?.load()
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    columns()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Spec sizes are used as given whatever the mode; the list is measured only when both sizes
    // are positive.
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(width, height)
    if (width > 0 && height > 0) {
      list.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The list fills this view exactly.
    if (r > l && b > t) list.layout(0, 0, r - l, b - t)
  }

  private inner class GridAdapter : RecyclerView.Adapter<Holder>() {
    init { setHasStableIds(true) }
    override fun getItemCount() = entries.size
    override fun getItemId(position: Int): Long {
      // Hashes the string id as h = 31·h + char code, with Long overflow wrapping silently.
      // invalidateEntry must use the same formula.
      var stable = 1125899906842597L
      for (character in entries[position].id) stable = 31 * stable + character.code
      return stable
    }

    private fun rowHeight() = ((if (textOnly) 64 else 88) * density).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
      val tile = Tile()
      tile.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight())
      return Holder(tile)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      holder.tile.bind(entries[position])
      // Reused tiles keep their old height after a text-only toggle; replace the layout params
      // when they no longer match.
      val current = holder.tile.layoutParams
      if (current?.height != rowHeight() || current?.width != ViewGroup.LayoutParams.MATCH_PARENT) {
        holder.tile.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight())
      }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
      super.onViewAttachedToWindow(holder)
      // Each time a tile reattaches, it fetches any images it is still missing.
      holder.tile.load()
    }
  }

  private inner class Holder(val tile: Tile) : RecyclerView.ViewHolder(tile)

  private inner class Tile : View(context), ArtworkInterest {
    var entry: GridEntry? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val imageBounds = RectF()
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var labelName = ""
    /**
     * labelName and labelWidth record the inputs for the cached ellipsized label; -1 forces the
     * first computation.
     */
    private var labelWidth = -1
    private var label = ""
    /**
     * Replaced as a whole on bind, never edited in place.
     */
    @Volatile private var artwork = emptyList<Artwork>()

    private inner class Artwork(val app: GridApp, val size: Int) {
      val key = GridArtwork.key(app, size)
      // Starts from the cache and may be null until artworkReady supplies an image.
      var image = GridArtwork.bitmaps[key]
    }

    init {
      isClickable = true
      isFocusable = true
      setOnClickListener {
        val current = entry ?: return@setOnClickListener
        // Clicks are ignored when the pane is inactive, during a scroll or drag, or within 200 ms
        // of a drag release, which would otherwise register as a tap.
        if (!enabledPane || scrollGesture || source != null ||
          SystemClock.uptimeMillis() - releasedAt <= 200) return@setOnClickListener
        // While editing, an app emits "manage"; a folder always emits "open"; otherwise the
        // package is launched.
        if (editing && current.app != null) emit("manage", mapOf("id" to current.id)) else if (current.app == null) emit("open", mapOf("id" to current.id)) else launchDirect(current.app.id)
      }
    }

    /**
     * Tells GridArtwork whether this tile still wants a key; false once it is rebound, hidden,
     * text-only, or inactive.
     */
    override fun wantsArtwork(key: String) =
      enabledPane && !textOnly && windowVisibility == VISIBLE && artwork.any { it.key == key }
    override fun artworkReady(key: String, image: Bitmap) {
      var changed = false
      // Compares by identity, so receiving the same bitmap again causes no redraw.
      for (item in artwork) if (item.key == key && item.image !== image) {
        item.image = image
        changed = true
      }
      // postInvalidateOnAnimation schedules the redraw from any thread.
      if (changed && isAttachedToWindow) postInvalidateOnAnimation()
    }

    fun bind(item: GridEntry) {
      // The equality check skips rebuilding artwork when the same entry is rebound; load() still
      // runs to fetch missing images.
      if (entry != item) {
        entry = item
        contentDescription = item.name
        // An app gets one 56 dp icon; a folder gets one 20 dp icon per member, in member order.
        artwork = item.app?.let { listOf(Artwork(it, (56 * density).toInt())) }
          ?: item.members.map { Artwork(it, (20 * density).toInt()) }
        invalidate()
      }
      load()
    }

    fun load() {
      if (textOnly || !enabledPane || windowVisibility != VISIBLE) return
      for (item in artwork) if (item.image == null) {
        // Adopt a bitmap that is already cached; otherwise request it.
        val cached = GridArtwork.bitmaps[item.key]
        if (cached != null) artworkReady(item.key, cached)
        else GridArtwork.request(context, item.app, item.size, this)
      }
    }

    // Draws the loaded icon, or a rounded placeholder with the app's first letter.
    private fun icon(canvas: Canvas, app: GridApp, index: Int, x: Float, y: Float, dp: Float) {
      // Artwork is built in member order, so the index matches the member index.
      val image = artwork.getOrNull(index)?.image
      if (image != null) {
        imageBounds.set(x, y, x + dp, y + dp)
        canvas.drawBitmap(image, null, imageBounds, paint)
        return
      }
      paint.color = surface
      // The corner radius is 23% of the size; the letter is 38% of the size, with its baseline at
      // 65%.
      canvas.drawRoundRect(x, y, x + dp, y + dp, dp * 0.23f, dp * 0.23f, paint)
      paint.color = ink
      paint.textSize = dp * 0.38f
      paint.textAlign = Paint.Align.CENTER
      canvas.drawText(app.name.take(1), x + dp / 2, y + dp * 0.65f, paint)
    }

    override fun onDraw(canvas: Canvas) {
      val current = entry ?: return
      paint.color = ink
      if (textOnly) {
        paint.textSize = 19 * density
        paint.textAlign = Paint.Align.LEFT
        // The label is ellipsized again only when the name or width changes.
        if (labelName != current.name || labelWidth != width) {
          labelName = current.name
          labelWidth = width
          labelPaint.textSize = paint.textSize
          // Reserves 56 dp on the right for the badge; the width is kept at least 1.
          label = TextUtils.ellipsize(current.name, labelPaint, (width - 56 * density).coerceAtLeast(1f), TextUtils.TruncateAt.END).toString()
        }
        canvas.drawText(label, 8 * density, 38 * density, paint)
      } else {
        val size = 56 * density
        // Centers the 56 dp icon horizontally, 10 dp below the top.
        val x = (width - size) / 2f
        val y = 10 * density
        if (source != null && target == current.id) {
          paint.color = ink
          // The outline is faint for the first 650 ms of hovering, then stronger.
          paint.alpha = if (SystemClock.uptimeMillis() - targetAt >= 650) 180 else 55
          paint.style = Paint.Style.STROKE
          paint.strokeWidth = 2 * density
          canvas.drawRoundRect(
            x - 4 * density,
            y - 4 * density,
            x + size + 4 * density,
            y + size + 4 * density,
            16 * density,
            16 * density,
            paint,
          )
          paint.style = Paint.Style.FILL
          // The paint is shared with the icon drawing, so style and alpha are reset.
          paint.alpha = 255
        }
        val app = current.app
        if (app != null) {
          icon(canvas, app, 0, x, y, size)
        } else {
          paint.color = surface
          canvas.drawRoundRect(x, y, x + size, y + size, 13 * density, 13 * density, paint)
          // An empty folder shows an outlined rectangle instead of previews.
          if (current.members.isEmpty()) {
            paint.color = ink
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f * density
            canvas.drawRoundRect(x + 15 * density, y + 18 * density, x + 41 * density, y + 38 * density, 3 * density, 3 * density, paint)
            paint.style = Paint.Style.FILL
          } else {
            current.members.forEachIndexed { index, member ->
              icon(canvas, member, index, x + (5 + 26 * (index % 2)) * density, y + (5 + 26 * (index / 2)) * density, 20 * density)
            }
          }
        }
      }
      // One fixed id never gets a badge; onTouchEvent excludes the same id.
      if (editing && current.id != "com.prinero.app") {
        val badgeX = manageX()
        val badgeY = manageY()
        paint.color = Color.rgb(222, 222, 219)
        canvas.drawCircle(badgeX, badgeY, 9 * density, paint)
        paint.color = Color.DKGRAY
        paint.strokeWidth = 1.6f * density
        canvas.drawLine(badgeX - 4 * density, badgeY, badgeX + 4 * density, badgeY, paint)
      }
    }

    // Exposes long press (enter edit mode) and, while editing, a "Manage" action.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
      super.onInitializeAccessibilityNodeInfo(info)
      // Announced to accessibility services as a button.
      info.className = "android.widget.Button"
      info.isLongClickable = true
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK)
      // Manage is offered only while editing.
      if (editing) info.addAction(AccessibilityNodeInfo.AccessibilityAction(manageAction, "Manage"))
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
      if (action == manageAction && editing) {
        // Reports the action as handled even if no entry is bound.
        entry?.let { emit("manage", mapOf("id" to it.id)) }
        return true
      }
      if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
        emit("edit")
        return true
      }
      return super.performAccessibilityAction(action, arguments)
    }

    // Center of the edit-mode badge.
    private fun manageX() = if (textOnly) width - 22 * density else (width + 56 * density) / 2 - 2 * density
    private fun manageY() = if (textOnly) height / 2f else 12 * density

    override fun onTouchEvent(event: MotionEvent): Boolean {
      if (editing && !scrollGesture && entry?.id != "com.prinero.app") {
        val x = manageX()
        val y = manageY()
        // The hit area is a 44 dp square around the badge center, larger than the 18 dp badge.
        if (kotlin.math.abs(event.x - x) < 22 * density && kotlin.math.abs(event.y - y) < 22 * density) {
          // Every event in the area is consumed so the tile's click never fires; on release a
          // folder emits "manage" and an app emits "remove".
          if (event.actionMasked == MotionEvent.ACTION_UP) entry?.let { emit(if (it.app == null) "manage" else "remove", mapOf("id" to it.id)) }
          return true
        }
      }
      // Outside the badge, normal click handling applies.
      return super.onTouchEvent(event)
    }
  }
}
