/*
 * Shows a PDF document as a drawable panel object, one rendered page at a time, with a separate
 * list of pen strokes for each page. load opens a PdfRenderer on the copied file the first time it
 * runs, renders the requested page into a bitmap whose longer side equals the requested width, and
 * stores that bitmap in the shared Image cache under a per-object key. draw reads the bitmap back
 * from the cache and paints the current page's pens clipped to it. writeObject stores the raw PDF
 * bytes followed by the per-page pen lists, and readObject reads them back in the same order,
 * writing the bytes to a new temp file before loading page 0. getPageCount needs the renderer, so
 * load must have succeeded before it is called.
 */
package org.caldavan.paint.drawable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class PdfMaterial extends OfficeMaterial {

    public final static String SD_DIR = Environment.getExternalStorageDirectory().getPath();
    /**
     * Each constructed object copies its source PDF into a time-named subfolder here. When the
     * class loads, the static block below deletes the entries directly inside this folder, but
     * File.delete cannot remove subfolders that are not empty.
     */
    public static String TEMP_PDF = SD_DIR + "/note/tempPdf/";
    private int mPageIndex = 0;
    private PdfRenderer mPdfRenderer = null;
    /**
     * Key into the Image bitmap cache for this object's current page render. It stays empty until
     * load or setPageIndex sets it to tmpDir + "pdfbm." + id.
     */
    private String mCurBitmapPath = ""; // 当前显示的那张bitmap的路径
    static {
        final File tempDir = new File(TEMP_PDF);
        // The folder is cleared only when it exists and is both readable and writable.
        if (tempDir.canRead() && tempDir.canWrite() && tempDir.exists()) {
            {
                File[] files = tempDir.listFiles();
                for (File f : files)
                {
                    f.delete();
                }
            }
        }
    }
    private void setDocumentPage(int pageIndex) {
        mPageIndex = pageIndex;
    }


    public PdfMaterial(final PanelManager manager) {
        super(manager);
    }

    /** 为当前页面 添加笔画.
     * @param pen 笔划.
     */
    @Override
    public void addPen(Pen pen) {
        int size = mPens.size();
        int pageIndex = getPageIndex();
        // The stroke is dropped without notice when mPens has no list for the current page, for
        // example before load has sized mPens to match the page count.
        if (pageIndex < size) mPens.get(pageIndex).add(pen);
    }


    // 真正的绘制模式
    @Override
    public void draw(Canvas canvas, TransformMatrix matrix) {
        Bitmap bmp = getBitmap();
        // The cached bitmap may have been evicted or recycled. In that case the current page is
        // rendered again at DEFAULT_WIDTH rather than at the last used width.
        if (bmp == null || bmp.isRecycled()) {
            bmp = load(getPageIndex(), DEFAULT_WIDTH);
            if (bmp == null) return;
        }
        loadIconBitmap(getContext());
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix imageMatrix = getMatrix(matrix);
        canvas.drawBitmap(bmp, imageMatrix, paint);

        // draw the pens
		List<Pen> pens = mPens.get(getPageIndex());
        // Clipping to the page bitmap's on-screen bounds keeps strokes from showing outside the
        // page. The save/restore pair limits this clip to the pens, so the icons drawn afterwards
        // are not clipped.
        canvas.save();
        RectF dstRect = new RectF();
        PanelUtils.rectToRectF(new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), dstRect, 0.f);
        imageMatrix.mapRect(dstRect);
        canvas.clipRect(dstRect);
		for (Pen pen : pens) {
			pen.draw(canvas, matrix);
		}
        try {
            canvas.restore();
        } catch (Exception ignored) {
        }
        if (!isSelected() && mIconsDone) {
            drawIcons(canvas, dstRect, paint);
        }

        // 非缓存的图片要recycle掉
        Image.recycleIfUncached(bmp, mCurBitmapPath);
    }
    @Override
    public void drawWithoutPens(Canvas canvas, TransformMatrix matrix) {
        // Unlike draw, this method uses only the bitmap field and never the cache or load, so
        // nothing is drawn when that field is null or recycled.
        if (bitmap == null || bitmap.isRecycled())
            return;
        loadIconBitmap(getContext());
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Matrix imageMatrix = getMatrix(matrix);
        canvas.drawBitmap(bitmap, imageMatrix, paint);

        RectF dstRect = new RectF();
        PanelUtils.rectToRectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, 0.f);
        imageMatrix.mapRect(dstRect);
        if (!isSelected() && mIconsDone) {
            drawIcons(canvas, dstRect, paint);
        }
    }

    // 释放缓存的bitmap和PdfRenderer
    @Override
    public void free() {
        super.free();
        // After the cache entry is dropped and the renderer is closed and nulled, the next load
        // reopens the file and renders the page from scratch.
        Image.removeCacheEntry(mCurBitmapPath);
        if (mPdfRenderer != null) {
            try {
                mPdfRenderer.close();
                mPdfRenderer = null;
            } catch (Exception e) {
            }
        }
    }

    // 根据bitmap cache 获取图片.
    @Override
    public Bitmap getBitmap() {
        // The bitmap field takes precedence. Otherwise the cached page render is returned, which
        // is null once its entry is gone; draw handles that case by calling load.
        if (bitmap != null) return bitmap;
        return Image.loadBitmap(mCurBitmapPath);
    }


    @Override
    public int getPageCount() {
        // This call needs an open renderer, so it is only valid after a successful load and before
        // free.
        return mPdfRenderer.getPageCount();
    }

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    /**
     * Sets the page to display for the given document.
     *
     * @param index The page to display.
     */
    public synchronized Bitmap load(int index, final int bmpwidth) {
        loadIconBitmap(getContext());
        long START = System.currentTimeMillis();
        mPageIndex = index;
        ParcelFileDescriptor parcelFileDescriptor = null;
        XLog.dbg("load pdf : " + mFilePath);
        // The renderer is opened only once per object, and it holds the file descriptor until free
        // closes it. If opening fails, null is returned and mPens is left unchanged.
        if (mPdfRenderer == null) {
            try {
                parcelFileDescriptor = ParcelFileDescriptor.open(
                        new File(mFilePath), ParcelFileDescriptor.MODE_READ_ONLY);
                mPdfRenderer = new PdfRenderer(parcelFileDescriptor);
            } catch (Exception ex) {
                XLog.error("load pdf", ex);
                return null;
            }
            // 调整笔划的数量和页面一致
            final int pageCount = mPdfRenderer.getPageCount();
            // Pen lists are replaced only when their count differs from the page count, so lists
            // restored by readObject with the right count survive. For example, 3 lists for a
            // 5-page PDF are replaced by 5 empty ones.
            if (mPens.size() != pageCount) {
                for (List<Pen> penList : mPens)
                    penList.clear();
                mPens.clear();
                for (int j = 0; j < pageCount; ++j)
                    mPens.add(new ArrayList<Pen>());
            }
        }

        // Open the current page and configure the target bitmap.
        PdfRenderer.Page currentPage = mPdfRenderer.openPage(index);
        final int pageWidth = currentPage.getWidth();
        final int pageHeight = currentPage.getHeight();
        setDocumentPage(index);
        int pageCount = getPageCount();
        XLog.dbg("page: (%d, %d)", pageWidth, pageHeight);
        final int bmHeight, bmWidth;
        // The longer page side is scaled to bmpwidth and the other side keeps the page's ratio.
        // For example, a 612x792 page with bmpwidth 1000 gives bmHeight 1000 and bmWidth
        // (int)(1000*612/792) = 772. A square page takes the else branch, so both sides become
        // bmpwidth.
        if (pageWidth > pageHeight) {
            bmWidth = bmpwidth;
            bmHeight = (int)(bmpwidth * ((double)pageHeight / pageWidth));
        } else {
            bmHeight = bmpwidth;
            bmWidth = (int)(bmpwidth * ((double)pageWidth / pageHeight));
        }
        XLog.dbg("pdf index = %d, max page = %d", index, pageCount);
        Bitmap outbitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);

        // Draw the current page.
        try {
            if (currentPage != null) {
                final Canvas canvas = new Canvas(outbitmap);
                // The white fill goes in before rendering, so any area the page leaves unpainted
                // shows white instead of transparent pixels in the ARGB bitmap.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(outbitmap, 0, 0, null);
                currentPage.render(outbitmap, null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
        } catch (Exception e) {
            XLog.error("read pdf content", e);
            currentPage.close();
            return null;
        }

        // Every page of this object uses the same key, so the new render replaces the previous
        // page's cache entry.
        mCurBitmapPath = tmpDir + "pdfbm." + getId();
        Image.removeCacheEntry(mCurBitmapPath);
        Image.putBitmapCache(outbitmap, mCurBitmapPath);
        // The requested width is remembered so that setPageIndex renders later pages at the same
        // size.
        width = bmpwidth;
        long END = System.currentTimeMillis();
        XLog.dbg("load pdf done: " + (END - START));

        // close the current page.
        currentPage.close();

        return outbitmap;
    }

    @Override
    public boolean readObject(final DataReader dataReader) throws IOException {
        final PanelManager manager = getPanelManager();
        if( manager == null) return false;

        // A 4-byte scratch buffer that every readInputStreamInt call in this method reuses.
        final byte data[] = new byte[4];
        super.readObject(dataReader);

        long START = System.currentTimeMillis();
        Random rand = new Random(START);
        // The embedded PDF gets a fresh temp name built from the current milliseconds, a '.', and
        // a number from 0 to 999 taken as Math.abs of a remainder, giving for example tmpDir +
        // "1234567.42".
        mFilePath = tmpDir + START + '.' + Math.abs(rand.nextInt() % 1000);

        File f = new File(mFilePath);
        File parentDir = f.getParentFile();
        parentDir.mkdirs();
        FileOutputStream fo = new FileOutputStream(mFilePath);
        // The stream layout matches writeObject: a byte count, the PDF bytes, a page count, then
        // for each page a stroke count followed by that many strokes.
        int size = Utils.readInputStreamInt(dataReader, data);
        byte dd[] = new byte[1024 * 8];
        while (size > 0) {
            int len = size > dd.length ? dd.length : size;
            final int read = dataReader.read(dd, 0, len);
            // Copying stops early if the stream ends before size bytes have arrived, and the temp
            // file keeps whatever was read.
            if (read <= 0) break;
            size -= read;
            fo.write(dd, 0, read);
        }
        fo.flush();
        fo.close();

        int NSlide = Utils.readInputStreamInt(dataReader, data);

        mPens.clear();
        XLog.dbg("  read: " + NSlide);
        if (NSlide > 0) {
            FunPen pen;
            for (int idx = 0; idx < NSlide; ++idx) {
                List<Pen> penList = new ArrayList<>();
                final int SIZE = Utils.readInputStreamInt(dataReader, data);
                boolean ok = true;
                for (int i = 0; i < SIZE; ++i) {
                    pen = new FunPen(manager);
                    try {
                        pen.readObject(dataReader);
                    } catch (Exception e) {
                        ok = false;
                        break;
                    }
                    penList.add(pen);
                }
                // When a stroke fails to parse, the partly read list is still kept, later pages
                // are not read, and page 0 is still loaded.
                if (ok)
                    mPens.add(penList);
                else {
                    mPens.add(penList);
                    load(0, DEFAULT_WIDTH);
                    return true;
                }
            }
        }
        // Opens the renderer on the new temp file and renders page 0 at DEFAULT_WIDTH. This can
        // also reset mPens if the number of lists read differs from the page count.
        load(0, DEFAULT_WIDTH);
        return true;
    }


	// 切换页面
	@Override
	public void setPageIndex(int index, boolean sendNotify) {
        PanelManager manager = getPanelManager();
        if (manager == null) return;
		// Negative indexes are always rejected. The upper bound is checked only once a renderer
		// exists.
		if (index < 0 || (mPdfRenderer != null && index >= getPageCount())) return;
        mCurBitmapPath = tmpDir + "pdfbm." + getId();
        // The old page's cache entry is evicted before the new page is rendered and stored under
        // the same key. The new page uses the width saved by the last load.
        Image.removeCacheEntry(mCurBitmapPath);
        load(index, width);
        // Other participants are notified only when the caller asks for it and the manager reports
        // being in a room.
        if (sendNotify && manager.isInRoom())
            manager.sendOfficeSetPage(this, getPageIndex());
    }


    
    @Override
    public boolean writeObject(final OutputSink dataOutputStream) throws IOException {
        super.writeObject(dataOutputStream);

        FileInputStream fi = new FileInputStream(mFilePath);
        byte dd[] = new byte[1024 * 8];
        // The size prefix comes from available(), which for a local FileInputStream gives the
        // remaining file length.
        int size = fi.available();
        Utils.writeToStream(size, dataOutputStream);
        while (size > 0) {
            int read = fi.read(dd);
            dataOutputStream.write(dd, 0, read);
            size -= read;
        }
        fi.close();
        // One stroke count is written per page list, in page order, so readObject rebuilds mPens
        // with the same page indexes.
        int sz = mPens.size();
        Utils.writeToStream(sz, dataOutputStream);
        if (sz > 0) {
            Pen pen;
            for (int idx = 0; idx < sz; ++idx) {
                List<Pen> penList = mPens.get(idx);
                int size1 = penList != null ? penList.size() : 0;
                Utils.writeToStream(size1, dataOutputStream);
                for (Pen p : penList) {
                    pen = p;
                    pen.writeObject(dataOutputStream);
                }
            }
        }
        return true;
    }

    public PdfMaterial(Activity activity, PanelManager manager, String filePath) {
        super(manager);
        XLog.dbg("new PDFMaterial: " + filePath);
        long START = System.currentTimeMillis();
        Date curDate = new Date(START);
        // The folder name comes from the current time down to the second, so imports made in
        // different seconds get separate copies.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
        File srcFile = new File(filePath);
        String targetFilePath = TEMP_PDF + formatter.format(curDate) + "/" + srcFile.getName();
        File targetFile = new File(targetFilePath);
        try {
            if (!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()){
                XLog.error("mkdir error failed");
            }
            // Any existing file at the target path is removed before the copy is made.
            targetFile.delete();
            targetFile.createNewFile();
            Utils.copyFile(srcFile, targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // mFilePath points at the copy even if copying failed. In that case load returns null and
        // the constructor returns before adding a page matrix.
        mFilePath = targetFilePath;
        mManager = new WeakReference<>(manager);
        mActivity = activity;
        Bitmap preBitmap = load(0, DEFAULT_WIDTH);
        if (preBitmap == null) return;
        int paintWidth = DEFAULT_WIDTH;
        int paintHeight = DEFAULT_HEIGHT;

        // Create the page matrix with offset and scale.
        int sx, px;
        float sy, py;
        // The top-left corner is placed at 20,20. In fixed page mode the value is converted
        // through screen coordinates and then back to image coordinates; otherwise it goes
        // straight to image coordinates.
        if (manager.isFixedPageMode()) {
            // fixed mode
            float screenSpaceSx, screenSpaceSy;
            screenSpaceSx = 20;
            screenSpaceSy = 20;
            sx = (int) manager.toImagePosX(manager.toScreenPosX(screenSpaceSx));
            sy = manager.toImagePosY(manager.toScreenPosY(screenSpaceSy));
            px = sx;
            py = (int) sy;
        } else {
            // non fixed mode
            sx = (int) manager.toImagePosX((float) 20);
            sy = manager.toImagePosY((float) 20);
            px = sx;
            py = (int) sy;
        }
        TransformMatrix pageMatrix = new TransformMatrix();
        // Each limit is two thirds of the default canvas size, computed with integer division, so
        // 1200 gives 1200/3*2 = 800. With limits of 800 and 600, a 772x1000 bitmap keeps scaleX at
        // 1 and gets scaleY = 600/1000 = 0.6.
        int maxWidth = paintWidth / 3 * 2;
        int maxHeight = paintHeight / 3 * 2;
        int sw = preBitmap.getWidth();
        int sh = preBitmap.getHeight();
        float scaleX = (float) 1, scaleY = (float) 1;
        boolean needCenter = false;
        if (maxWidth != 0 && maxWidth < sw) {
            scaleX = (float) maxWidth / sw;
            needCenter = true;
        } else // not scale at the X axis, so we can just set it to 1.0f.
            scaleX = 1.0f;
        if (maxHeight != 0 && maxHeight < sh) {
            scaleY = (float) maxHeight / sh;
            needCenter = true;
        } else // not scale at the Y axis, so we can just set it to 1.0f.
            scaleY = 1.0f;
        // Using the smaller factor on both axes keeps the page's aspect ratio. In the example
        // above both scales become 0.6. When neither side exceeds its limit, the scale of
        // pageMatrix is left untouched.
        if (needCenter) {
            // Check if we can both scale X and Y by keeping the ratio.
            if (scaleX < scaleY) {
                pageMatrix.scaleY = scaleX;
                pageMatrix.scaleX = scaleX;
            } else {
                pageMatrix.scaleY = scaleY;
                pageMatrix.scaleX = scaleY;
            }
        }
        pageMatrix.offsetX = px;
        pageMatrix.offsetY = (int)py;
        // The initial transform is appended to mShapeMatrixs before resetMoveMatrix runs.
        mShapeMatrixs.add(pageMatrix);

        // 重设画布到默认矩阵
        resetMoveMatrix();
    }
}
