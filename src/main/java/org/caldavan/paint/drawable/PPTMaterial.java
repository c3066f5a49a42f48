/*
 * Renders the slides of a presentation file as bitmaps through a tile provider and its document,
 * and keeps a separate list of pen strokes for each slide. The constructor places a default
 * transform and starts loading slide 0 on another thread. load paints one slide into a bitmap held
 * in the Image cache under mCurBitmapPath, then starts background caching of further slides to
 * image files listed in mImagePaths. setPageIndex swaps in a file-cached slide when one exists,
 * otherwise renders the slide directly, and queues more caching as the index nears the cached
 * range. readObject and writeObject use the same layout: the raw file bytes, then the pen lists
 * for each slide.
 */
package org.caldavan.paint.drawable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.ArrayMap;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.caldavan.TileProvider;
import org.caldavan.TileProviderFactory;
import org.caldavan.kit.Document;
import org.caldavan.kit.LibreOfficeKit;

public class PPTMaterial extends OfficeMaterial {
  /**
   * Document from the most recent tile provider; getPageCount reports 0 while it is null.
   */
  private Document mDocument;
  /**
   * True while initOffice runs, so loadInBackground does not start a second load thread.
   */
  private boolean loadingOffice = false;
  /**
   * Set by the first draw; after that, a finished background load asks the panel to redraw.
   */
  private boolean drawIt = false;
  /**
   * Maps a slide index to the path of its cached image file; cachePages fills it and setPageIndex
   * reads it.
   */
  private Map<Integer, String> mImagePaths = new ArrayMap<>();
  private String mCurBitmapPath = "";
  /**
   * Slide index where the next caching batch starts.
   */
  private AtomicInteger mLoadedCache = new AtomicInteger(0);
  /**
   * Single permit, so only one cachePages batch renders and writes files at a time.
   */
  private Semaphore mLoadSem = new Semaphore(1);
  private int mPageIndex = 0;

  /**
   * Number of slides rendered in each caching batch.
   */
  private int loadCacheCount = 2;

  public PPTMaterial(PanelManager manager) {
    super(manager);
  }

  public PPTMaterial(Activity activity, PanelManager manager, String path) {
    super(manager);
    XLog.dbg("new PPTMaterial: " + path);

    mFilePath = path;
    mManager = new WeakReference<>(manager);
    mActivity = activity;

    // Slide 0 loads on another thread, so the placement below is sized from the shared placeholder
    // bitmap.
    Utils.runInNewThread(o -> loadInitialBitmap(manager, o));

    int centerX = DEFAULT_WIDTH;
    int centerY = DEFAULT_HEIGHT;
    int x, y;
    // When the default area is wider than tall, the material is offset by one sixth of it on each
    // axis; otherwise it starts at the origin.
    if (centerX > centerY) {
      x = (int) manager.toImagePosX(centerX / 6 * 1);
      y = (int) manager.toImagePosY(centerY / 6 * 1);
    } else {
      x = (int) manager.toImagePosX(0);
      y = (int) manager.toImagePosY(0);
    }
    TransformMatrix matrix = new TransformMatrix();
    int limitW = centerX / 3 * 2;
    int limitH = centerY / 3 * 2;
    int w = OfficeMaterial.tmpBitmap.getWidth();
    int h = OfficeMaterial.tmpBitmap.getHeight();

    boolean fixSize = false;
    float wR = 1, hR = 1;
    // A ratio below 1 is taken only when the placeholder exceeds two thirds of the default area,
    // e.g. limitW 800 and width 1000 give wR 0.8.
    if (limitW != 0 && limitW < w) {
      wR = (float) limitW / (float) w;
      fixSize = true;
    }
    if (limitH != 0 && limitH < h) {
      hR = (float) limitH / (float) h;
      fixSize = true;
    }
    if (fixSize) {
      // The smaller ratio is applied to both axes so the aspect ratio is kept, e.g. wR 0.8 and hR
      // 0.9 both become 0.8.
      if (wR < hR) {
        matrix.scaleY = wR;
        matrix.scaleX = wR;
      } else {
        matrix.scaleY = hR;
        matrix.scaleX = hR;
      }
    }
    matrix.offsetX = x;
    matrix.offsetY = y;
    mShapeMatrixs.add(matrix);
    resetMoveMatrix();
  }

  /** Must call this in thread. */
  private void initOffice(Object lock) throws Exception {
    loadingOffice = true;
    int waitTime = 200; // limit 100 s
    // Polls every 500 ms up to 200 times, about 100 s, then tries the load anyway; if load returns
    // null, initDone stays false.
    while (waitTime > 0 && !LibreOfficeKit.isInited()) {
      waitTime--;
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }
    }
    Bitmap bitmap = load(0, DEFAULT_WIDTH);
    loadingOffice = false;
    if (bitmap != null) {
      initDone = true;
    }
    if (drawIt) {
      PanelManager mgr = getPanelManager();
      if (mgr != null) {
        mgr.reDraw();
      }
    }
  }

  /** Load other pages cache in thread. */
  private void cachePages(int pageCount, Object lock) throws Exception {
    try {
      int start = mLoadedCache.get();

      mLoadSem.acquire();
      Bitmap tmpBitmap = null;
      String md5 = Utils.getMD5(mFilePath);
      int end = start + loadCacheCount;
      // The batch end is clamped to pageCount - 1, e.g. start 0, count 2 and 5 slides render
      // slides 0 and 1.
      if (end >= pageCount) end = pageCount - 1;
      for (int i = start; i < end; i++) {
        if (mImagePaths.containsKey(i)) continue;
        // The same bitmap is passed back in and reconfigured, so one buffer serves the whole
        // batch.
        tmpBitmap = loadPage(i, width, tmpBitmap);
        String cacheImgPath = OfficeMaterial.tmpDir + md5 + "." + i;
        // The path is recorded even when rendering failed; setPageIndex falls back to load when
        // the file yields no bitmap.
        mImagePaths.put(i, cacheImgPath);
        if (tmpBitmap != null) {
          BitmapUtils.saveBitmapToFile(tmpBitmap, cacheImgPath);
        }
        Thread.sleep(200);
      }
      if (tmpBitmap != null) tmpBitmap.recycle();
      // Stores the batch end so the next batch resumes there.
      mLoadedCache.set(end);
    } finally {
      mLoadSem.release();
    }
  }

  private TileProvider getTileProvider() {
    TileProvider tileProvider = TileProviderFactory.getCurProvider(mActivity, mFilePath);
    if (tileProvider == null) return null;
    // Also refreshes mDocument, which getPageCount depends on.
    mDocument = tileProvider.getDocument();
    return tileProvider;
  }

  private void loadInitialBitmap(PanelManager mgr, Object lock) throws Exception {
    Bitmap bitmap = load(0, DEFAULT_WIDTH);
    // The path is set before the null check so getBitmap looks under the same key once a retry
    // succeeds.
    mCurBitmapPath = OfficeMaterial.tmpDir + "pptbm." + getId();
    if (bitmap == null) {
      // Retries through initOffice, which waits for the office kit to be initialised.
      loadInBackground();
      return;
    }
    initDone = true;
    Image.putBitmapCache(bitmap, mCurBitmapPath);
    Image.recycleIfUncached(bitmap, mCurBitmapPath);
    if (drawIt) {
      mgr.reDraw();
    }
  }

  private void cachePagesInThread(Object lock) throws Exception {
    loadPagesCache();
  }

  private Bitmap loadPage(int index, int width, Bitmap lastBitmap) {
    TileProvider tileProvider = getTileProvider();
    if (tileProvider == null) {
      TileProviderFactory.releaseProvider();
      return null;
    }
    int pageWidth = tileProvider.getPageWidth();
    int pageHeight = tileProvider.getPageHeight();
    int dstWidth = 0;
    int dstHeight = 0;
    // The longer page side is fitted to width, e.g. a 1600x900 page at width 800 gives 800x450,
    // and a 900x1600 page gives 450x800.
    if (pageWidth > pageHeight) {
      dstWidth = width;
      dstHeight = (int) (width * ((double) pageHeight / pageWidth));
    } else {
      dstWidth = (int) (width * ((double) pageWidth / pageHeight));
      dstHeight = width;
    }
    // Every early return releases the provider first, as the normal path does.
    if (dstWidth <= 0 || dstHeight <= 0) {
      TileProviderFactory.releaseProvider();
      return null;
    }

    Document document = tileProvider.getDocument();
    mDocument = document;

    // Four bytes per pixel, matching the ARGB_8888 bitmap the pixels are copied into.
    ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(dstWidth * dstHeight * 4);
    int docWidth = (int) document.getDocumentWidth();
    int docHeight = (int) document.getDocumentHeight();
    // The slide must be selected before paintTile, which paints the whole document area scaled to
    // the target size.
    mDocument.setPart(index);
    int pageCount = document.getParts();

    // Whenever the slide count changes, mPens is rebuilt with one empty list per slide, which
    // discards existing strokes.
    if (mPens.size() != pageCount) {
      for (List<Pen> pens : mPens) {
        pens.clear();
      }
      mPens.clear();
      for (int i = 0; i < pageCount; i++) {
        mPens.add(new ArrayList<>());
      }
    }

    if (document != null) {
      document.paintTile(pixelBuffer, dstWidth, dstHeight, 0, 0, docWidth, docHeight);
    }
    Bitmap bitmap = lastBitmap == null
                        ? Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
                        : lastBitmap;
    // A reused bitmap is resized to this slide's dimensions before the pixels are copied.
    if (lastBitmap != null) {
      lastBitmap.reconfigure(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
    }
    try {
      bitmap.copyPixelsFromBuffer(pixelBuffer);
    } catch (IllegalArgumentException e) {
      XLog.error("width ("
          + dstWidth + ") and height (" + dstHeight
          + ") must not be 0! (ToDo: likely timing issue)");
    }
    pixelBuffer.clear();
    TileProviderFactory.releaseProvider();
    return bitmap;
  }

  private void loadPagesCache() {
    int pageCount = getPageCount();
    // Stops once caching has reached the slide count.
    if (mLoadedCache.get() >= pageCount) return;

    Utils.runInNewThread(o -> cachePages(pageCount, o));
  }

  private void setDocumentPage(int index) {
    mPageIndex = index;

    int loadedCache = mLoadedCache.get();
    if (loadedCache >= getPageCount()) return;

    // Queues the next batch when the index gets near the cached end, e.g. cached end 4 and batch 2
    // trigger at index 3.
    if (index > loadedCache - loadCacheCount) {
      Utils.runInNewThread(o -> cachePagesInThread(o));
    }
  }

  @Override
  public void addPen(Pen pen) {
    int size = mPens.size();
    int index = getPageIndex();
    // The pen is dropped when the current slide has no list yet, e.g. before loadPage has sized
    // mPens.
    if (index < size) {
      mPens.get(index).add(pen);
    }
  }

  @Override
  public void draw(Canvas canvas, TransformMatrix mat) {
    drawIt = true;
    boolean recycleCache = false;
    // The cached slide is used only when loadOffice is set; otherwise the placeholder is drawn and
    // a background load starts.
    Bitmap bitmap = loadOffice ? getBitmap() : null;
    if (bitmap == null || bitmap.isRecycled()) {
      loadInBackground();
      bitmap = OfficeMaterial.tmpBitmap;
    } else {
      recycleCache = true;
    }

    loadIconBitmap(getContext());

    Matrix matrix = getMatrix(mat);

    canvas.setDrawFilter(new PaintFlagsDrawFilter(
        0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

    Paint paint = new Paint();
    paint.setAntiAlias(true);

    canvas.drawBitmap(bitmap, matrix, paint);
    // Runs once; the breaks skip the pen and icon drawing.
    do {
      if (mPens.isEmpty()) {
        break;
      }

      List<Pen> pens = mPens.get(getPageIndex());
      canvas.save();

      RectF destRectF = new RectF();
      // Pens are clipped to the slide's bounds mapped through the display matrix, so strokes stay
      // over the slide.
      PanelUtils.rectToRectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), destRectF, 0.0F);
      matrix.mapRect(destRectF);
      canvas.clipRect(destRectF);
      for (Pen pen : pens) {
        pen.draw(canvas, mat);
      }

      try {
        canvas.restore();
      } catch (Exception e) {
      }

      // Icons are drawn only over a real slide bitmap, while not selected and once the icons are
      // ready.
      if (!recycleCache || isSelected() || !mIconsDone) {
        break;
      }

      drawIcons(canvas, destRectF, paint);
    } while (false);

    // Releases the bitmap unless the Image cache still holds it.
    if (recycleCache) {
      Image.recycleIfUncached(bitmap, mCurBitmapPath);
    }
  }

  @Override
  public void drawWithoutPens(Canvas canvas, TransformMatrix mat) {
    boolean recycleCache = true;
    Bitmap bitmap = getBitmap();
    // Unlike draw, no background load is started here.
    if (bitmap == null || bitmap.isRecycled()) {
      bitmap = OfficeMaterial.tmpBitmap;
      recycleCache = false;
    }

    loadIconBitmap(getContext());

    Matrix matrix = getMatrix(mat);

    canvas.setDrawFilter(new PaintFlagsDrawFilter(
        0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    canvas.drawBitmap(bitmap, matrix, paint);

    RectF destRectF = new RectF();
    PanelUtils.rectToRectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), destRectF, 0.0F);
    matrix.mapRect(destRectF);

    if (recycleCache && !isSelected() && mIconsDone) {
      drawIcons(canvas, destRectF, paint);
    }
    if (recycleCache) {
      Image.recycleIfUncached(bitmap, mCurBitmapPath);
    }
  }

  @Override
  public void free() {
    super.free();
    // Drops the slide bitmap cache entry along with the base class resources.
    Image.removeCacheEntry(mCurBitmapPath);
  }

  @Override
  public Bitmap getBitmap() {
    return Image.loadBitmap(mCurBitmapPath);
  }

  @Override
  public int getPageCount() {
    return mDocument == null ? 0 : mDocument.getParts();
  }

  @Override
  public int getPageIndex() {
    return mPageIndex;
  }

  public Bitmap load(int page, int width) {
    loadIconBitmap(getContext());

    long start = System.currentTimeMillis();
    XLog.dbg("load PPT: " + mFilePath);

    Bitmap bitmap = loadPage(page, width, null);
    if (bitmap == null) {
      XLog.error("load PPT failed");
      return null;
    }
    // Width is kept so later page changes and caching render at the same size.
    this.width = width;
    mCurBitmapPath = OfficeMaterial.tmpDir + "pptbm." + getId();
    Image.putBitmapCache(bitmap, mCurBitmapPath);
    Image.recycleIfUncached(bitmap, mCurBitmapPath);
    // records the loaded page
    mPageIndex = page;

    XLog.dbg("load PPT done: " + (System.currentTimeMillis() - start));
    // Each successful load also schedules caching of the next slides.
    loadPagesCache();
    return bitmap;
  }

  @Override
  public void loadInBackground() {
    if (loadingOffice) return;
    Utils.runInNewThread(o -> initOffice(o));
  }

  @Override
  public boolean readObject(DataReader reader) throws IOException {
    byte[] tmp = new byte[4];
    super.readObject(reader);

    // extract file from stream
    long tick = System.currentTimeMillis();
    // The stream's file is extracted to a temp path built from the current time and a number from
    // 0 to 999.
    mFilePath =
        OfficeMaterial.tmpDir + tick + "." + Math.abs(new Random(tick).nextInt() % 1000);
    File file = new File(mFilePath);
    file.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(mFilePath);
    // Length prefix, then copying in chunks of up to 8192 bytes; a short stream ends the copy
    // early.
    int fileLen = Utils.readInputStreamInt(reader, tmp);

    byte[] buffer = new byte[8192];
    while (fileLen > 0) {
      int readLen = fileLen > 8192 ? 8192 : fileLen;
      int len = reader.read(buffer, 0, readLen);
      if (len <= 0) {
        break;
      }
      fileLen -= len;
      fos.write(buffer, 0, len);
    }
    fos.flush();
    fos.close();

    // Then the slide count, and for each slide a pen count followed by that many FunPen records.
    int size = Utils.readInputStreamInt(reader, tmp);
    mPens.clear();
    XLog.dbg("  read: " + size + ", F: " + mFilePath + ", " + this);
    if (size > 0) {
      PanelManager manager = getPanelManager();
      for (int i = 0; i < size; i++) {
        List<Pen> pens = new ArrayList<>();
        int penSize = Utils.readInputStreamInt(reader, tmp);
        for (int p = 0; p < penSize; p++) {
          FunPen pen = new FunPen(manager);
          pen.readObject(reader);
          pens.add(pen);
        }
        mPens.add(pens);
      }
    }
    return true;
  }

  public void setPageIndex(int index) {
    PanelManager mgr = getPanelManager();
    if (mgr == null) return;
    // Indices outside the document's slide range are ignored.
    if (index >= 0 && index < getPageCount()) {
      do {
        if (!mImagePaths.containsKey(index)) {
          break;
        }
        Bitmap bm = BitmapUtils.getBitmapFromFile(mImagePaths.get(index));
        if (bm == null) {
          break;
        }
        // The new slide replaces the entry under the same path, so getBitmap returns it without
        // any path change.
        Image.removeCacheEntry(mCurBitmapPath);
        Image.putCacheEntry(bm, mCurBitmapPath, true);
        Image.recycleIfUncached(bm, mCurBitmapPath);
        setDocumentPage(index);
        XLog.dbg("set page index: " + index);
        return;
      } while (false);
      // When there is no usable cached file, the slide is rendered synchronously on the calling
      // thread.
      load(index, width);
      setDocumentPage(index);
    }
  }

  @Override
  public void setPageIndex(int index, boolean sync) {
    setPageIndex(index);
    PanelManager mgr = getPanelManager();
    // The page change is sent only when sync is requested and the manager is in a room.
    if (sync && mgr != null && mgr.isInRoom()) {
      mgr.sendOfficeSetPage(this, getPageIndex());
    }
  }

  @Override
  public boolean writeObject(OutputSink writer) throws IOException {
    super.writeObject(writer);

    // write file content
    FileInputStream fileInputStream = new FileInputStream(mFilePath);
    byte[] buffer = new byte[8192];
    // The length from available() is the prefix readObject uses to know how many bytes to copy.
    int fileLen = fileInputStream.available();
    Utils.writeToStream(fileLen, writer);
    while (fileLen > 0) {
      int readLen = fileInputStream.read(buffer);
      writer.write(buffer, 0, readLen);
      fileLen -= readLen;
    }
    fileInputStream.close();

    // write pens
    int size = mPens.size();
    // Pen lists are written in the same slide, count and pen order that readObject expects.
    Utils.writeToStream(size, writer);
    if (size > 0) {
      for (int i = 0; i < size; i++) {
        List<Pen> pens = mPens.get(i);
        Utils.writeToStream(pens != null ? pens.size() : 0, writer);
        for (Pen p : pens) {
          p.writeObject(writer);
        }
      }
    }
    return true;
  }
}
