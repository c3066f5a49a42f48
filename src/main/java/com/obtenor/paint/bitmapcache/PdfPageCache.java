/*
 * Renders pages of the note's PDF with Android's PdfRenderer and keeps the results in cache files
 * under the PDF cache directory, in a small in-memory list (bitmapCache) and in PageCacheEntry for
 * view-specific renders. Pages are opened through acquirePage and closed through releasePage,
 * which count references so one open page of a renderer can be shared. A caller that gets
 * RendererMismatchException opens a second renderer on the same file instead. Background requests
 * go into renderQueue, which one lazily started RenderThread drains after renderSignal wakes it;
 * that thread waits while activeRenders is above zero, and the static pendingKeys stops the same
 * page from being rendered twice at once. The class also reads bookmarks and link annotations with
 * the com.lowagie PDF library and exports note pages to PDF files.
 */
package com.obtenor.paint.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.NotePage;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PdfCatalog;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import com.lowagie.text.Rectangle;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PRIndirectReference;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import io.reactivex.functions.Consumer;

public class PdfPageCache {
	
	/**
	 * Every page currently open through acquirePage. Access is guarded by synchronizing on this
	 * list.
	 */
	private List<PageHandle> openPages = new ArrayList<>();
	/**
	 * writePdf clears this while it exports. While it is false, renderPageBitmap skips its
	 * save-and-recycle step and drawPage schedules the recycling itself.
	 */
	private boolean allowRecycle = true;
	
	/**
	 * One open page together with its renderer, and the number of acquirePage calls not yet
	 * matched by a releasePage.
	 */
	public static class PageHandle {
		public PdfRenderer.Page page = null;
		public int refCount = 0;
		public PdfRenderer renderer = null;
	}

	static {
		// Runs once, when the class loads and before any instance exists. It passes the directory
		// and 52428800 (50 × 1024 × 1024) to FileUtils.checkDirSizeAndDelete.
		File pdfCache = new File(PanelManager.PDF_CACHE_DIR);
		XLog.dbg("delete pdf cache ################# ");
		if (pdfCache.exists()) {
			FileUtils.checkDirSizeAndDelete(pdfCache, 52428800);
		}
	}

	private PanelManager panelManager;
	public static int defaultSize = 1400;
	/**
	 * This is computed once, at class load, from the starting defaultSize, giving 2800. Assigning
	 * defaultSize later does not change it.
	 */
	public static int maxSize = defaultSize * 2;
	/**
	 * Guarded by its own monitor. Before adding, cacheBitmap removes one entry whenever the list
	 * has already reached maxCacheSize.
	 */
	private List<BitmapEntry> bitmapCache = new ArrayList<>();
	public int maxCacheSize = 5;
	/**
	 * Goes into every cache file name and is used as the task's maxDimension, so each render size
	 * has its own set of files.
	 */
	public int renderSize = defaultSize;
	private List<RenderTask> renderQueue = new ArrayList<>();
	private RenderThread renderThread = null;
	/**
	 * Set by release and finalize. The render thread checks it only after a wake-up.
	 */
	private boolean finalized = false;
	/**
	 * Starts with no permits. Each requestBitmap releases one to wake the render thread, and
	 * release and finalize release one so the thread can observe finalized.
	 */
	private Semaphore renderSignal = new Semaphore(0);

	public PdfPageCache(PanelManager panelMgr) {
		panelManager = panelMgr;
	}

	private class RenderThread extends Thread {

		/**
		 * These hold the first and last y values reported by iterateContinuousPages. They are
		 * fields because the anonymous callback writes them.
		 */
		private int firstVisible = 0;
		private int lastVisible = 0;

		@Override
		public void run() {
			while (!finalized) {
				try {
					// One permit starts a pass that drains the whole queue. Permits left over from
					// later requests just produce passes that find the queue empty.
					renderSignal.acquire();
					
					// Waits while a foreground render counted by activeRenders is running, polling
					// every 100 ms.
					while (activeRenders.get() > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							
						}
					}

					while (!renderQueue.isEmpty()) {

						RenderTask task = null;
						synchronized (renderQueue) {
							// Set to -1 so that the first callback stores its y value.
							firstVisible = -1;
							panelManager.iterateContinuousPages(panelManager.getCurrentPageIndex(),
									true, false, false, new PanelManager.ContinuousPageRunner() {
										@Override
										public boolean run(NotePage page,
												TransformMatrix transform, int y) {
	
											if (firstVisible < 0)
												firstVisible = y;
	
											lastVisible = y;
	
											return false;
										}
									});
	
							// prefer a queued page that is currently visible
							for (int i = renderQueue.size() - 1; i >= 0; --i) {
								RenderTask t = renderQueue.get(i);
								if (t != null && t.renderer != null) {
									if (t.pageIndex >= firstVisible
											&& t.pageIndex <= lastVisible) {
										task = t;
										break;
									} 
								}
							}
							// If no visible match is found, the newest task is taken, so the queue
							// runs last-in first-out. Tasks queued for pages 1, 2 and 3, in that
							// order, render page 3 first.
							if (task == null) {
								task = renderQueue.remove(renderQueue.size() - 1);
							} else {
								renderQueue.remove(task);
							}
						}
						
						// Runs outside the lock, so new requests can be queued while a page is
						// rendering.
						doRender(task);
					}

				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Renders synchronously on whichever thread calls it and discards the returned bitmap. When
	 * recycleBitmap is false, loadOrRender keeps the result in bitmapCache.
	 */
	private void renderInBackground(final PdfRenderer currentRenderer, final String noteInfoPdfPath,
			final NotePage notePage, final String cachePath, final int pageIndex,
			final boolean recycleBitmap, @SuppressWarnings("unused") Object noUse) {

		loadOrRender(currentRenderer,
				noteInfoPdfPath, notePage, cachePath, pageIndex, recycleBitmap, false);

		return;
	}

	/**
	 * One unit of render work. Its bitmap is set only inside doRender, after the task has been
	 * taken off the queue.
	 */
	class RenderTask {
		PdfRenderer renderer;
		PdfRenderer.Page page;
		Bitmap bitmap;
		String pdfPath;
		NotePage pageInfo;
		int pageIndex;
		String cachePath;
		int maxDimension;
		boolean recycleAfterUse;
	}

	/**
	 * Keys in the form "pdfPath-pageIndex" for renders in progress. The list is static, so it is
	 * shared by every instance, and each exit path of doRender removes its key.
	 */
	private static List<String> pendingKeys = new ArrayList<>();
	private void doRender(RenderTask task) {

		String key = task.pdfPath + "-" + task.pageIndex;

		synchronized (pendingKeys) {
			// A render of the same page is already running, so this returns and leaves task.bitmap
			// null; a synchronous requestBitmap then returns null.
			if (pendingKeys.contains(key)) {
				return;
			}
			pendingKeys.add(key);
		}

		boolean hasExtraPdf = task.renderer != null;
		PdfRenderer usePdfRenderer = task.renderer;
		int usePageIndex = task.pageIndex;
		PdfRenderer.Page usePage = null;

		try {
			try {
				// A task without its own renderer borrows the panel's renderer.
				if (task.renderer == null) {
					usePdfRenderer = panelManager.getPdfRenderer();
				}
				usePage = acquirePage(usePdfRenderer, usePageIndex);
				task.page = usePage;
				task.renderer = usePdfRenderer; 
			} catch (RendererMismatchException e) {
				task.renderer = null;
			} catch (Exception e) {
				synchronized (pendingKeys) {
					pendingKeys.remove(key);
				}
				return;
			}

			// The anonymous Consumer is invoked at once through accept(task), so this block runs
			// synchronously on the current thread.
			new Consumer<Object>() {
				@Override
				public void accept(Object t) {
					// Another render may have written the file in the meantime. If so, only the
					// page and the key are released.
					if (new File(task.cachePath).exists()) {
						if (task.page != null)
							releasePage(task.renderer, task.page);
						synchronized (pendingKeys) {
							pendingKeys.remove(key);
						}
						return;
					}

					boolean openRender = false;
					if (task.renderer == null) {
						openRender = true;
					}

					try {
						if (task.renderer == null) {
							// Tries the task's path first, then the page's resource path, then a
							// file named currentPdfPath in that resource path's folder.
							File pdfFile = new File(task.pdfPath);
							if (!pdfFile.exists()) {
								pdfFile = new File(task.pageInfo.getResPath());
								if (!pdfFile.exists()) {
									pdfFile = new File(pdfFile.getParent() + "/"
											+ PdfPageCache.currentPdfPath);
								}
							}
							task.renderer = new PdfRenderer(
									ParcelFileDescriptor.open(
											pdfFile,
											ParcelFileDescriptor.MODE_READ_ONLY));

							task.page = acquirePage(task.renderer, usePageIndex);
						}
					} catch (Exception e) {
						XLog.error("open...."+PdfPageCache.currentPdfPath, e);
						synchronized (pendingKeys) {
							pendingKeys.remove(key);
						}
						return;
					}

					// Fits the longer side to maxDimension. With 1400, a 600 × 800 page is scaled
					// up by 1.75 to 1050 × 1400, and a 3000 × 2000 page is scaled down by about
					// 0.467 to 1400 × 933. When one side equals 1400 and the other is smaller,
					// neither branch runs and the page keeps its size with no matrix.
					int pageWidth = task.page.getWidth();
					int pageHeight = task.page.getHeight();
					int maxSize = task.maxDimension;
					float scale;
					Matrix matrix = null;
					main_branch:
					{
						if (pageWidth < maxSize && pageHeight < maxSize) {
							scale = (float) maxSize
									/ (float) Math.max(pageWidth, pageHeight);
							matrix = new Matrix();
							matrix.postScale(scale, scale);
							pageWidth = (int) (pageWidth * scale);
							pageHeight = (int) (pageHeight * scale);
							// Leaves the labelled block so that the downscale test is skipped.
							break main_branch;
						}

						if (pageWidth > maxSize || pageHeight > maxSize) {
							scale = (float) maxSize
									/ (float) Math.max(pageWidth, pageHeight);
							matrix = new Matrix();
							matrix.postScale(scale, scale);
							pageWidth = (int) (pageWidth * scale);
							pageHeight = (int) (pageHeight * scale);
						}
					}

					// The bitmap is painted white because PdfRenderer draws onto the existing
					// pixels.
					task.bitmap = Bitmap.createBitmap(pageWidth,
							pageHeight, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(task.bitmap);
					c.drawColor(Color.WHITE);

					Bitmap renderedBitmap = task.bitmap;
					PdfRenderer.Page localPage = task.page;
					PdfRenderer renderer = task.renderer;

					// Checks for the cache file again after the bitmap is allocated. If it now
					// exists, everything acquired here is released.
					if (new File(task.cachePath).exists()) {
						if (task.bitmap != null && !task.bitmap.isRecycled()) {
							task.bitmap.recycle();
						}
						if (null != localPage)
							releasePage(renderer, localPage);
						if (openRender) {
							renderer.close();
						}

						synchronized (pendingKeys) {
							pendingKeys.remove(key);
						}
						return;
					}
					Utils.currentTime();
					// Only pages of the note's own PDF are drawn. For any other path the white
					// bitmap is what gets saved to the cache file.
					if (task.pdfPath.equals(panelManager.getNoteInfo().getPdfPath())) {
						localPage.render(renderedBitmap, null, matrix,
								PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					}

					// Runs only when the task came with its own renderer, once before saving and
					// once after.
					if (hasExtraPdf) {
						panelManager.drawScreen();
					}

					// A failed save is ignored, so a later request simply renders the page again.
					try {
						BitmapUtils.saveBitmapToCache(renderedBitmap, task.cachePath);
					} catch (IOException e) {
					}

					if (hasExtraPdf) {
						panelManager.drawScreen();
					}

					// A recycled task.bitmap must not be read afterwards. The synchronous path in
					// requestBitmap turns this flag off for that reason.
					if (task.recycleAfterUse) {
						renderedBitmap.recycle();
					}

					if (null != localPage)
						releasePage(renderer, localPage);
					// Closes only a renderer that this method opened itself.
					if (openRender) {
						task.renderer.close();
					}

					synchronized (pendingKeys) {
						pendingKeys.remove(key);
					}
				}
			}.accept(task);
		} catch (Exception ex) {
			synchronized (pendingKeys) {
				pendingKeys.remove(key);
			}

			if (usePdfRenderer != null && usePage != null)
				releasePage(usePdfRenderer, usePage);

			return;
		}
	}
	
	/**
	 * Counts foreground renders in progress. beginRender and endRender must be called in pairs, or
	 * the render thread waits indefinitely.
	 */
	public static AtomicInteger activeRenders = new AtomicInteger(0);
	public static void beginRender() {
		activeRenders.incrementAndGet();
	}
	
	public static void endRender() {
		activeRenders.decrementAndGet();
	}

	/**
	 * Scales a page that is smaller than A4 up until its longer side matches A4's longer side, and
	 * keeps other pages at their native size. If that A4 side were 1200, a 300 × 400 page would
	 * get a width of 1200 / 400 × 300 = 900.
	 */
	private int computeScaledWidth(PdfRenderer.Page page) {

		int pageWidth = page.getWidth();
		int pageHeight = page.getHeight();
		
		float pageSize = pageHeight > pageWidth ? pageHeight : pageWidth;
	
		float a4Size = NoteInfo.A4_Page.width > NoteInfo.A4_Page.height ? 
				NoteInfo.A4_Page.width : NoteInfo.A4_Page.height;
		
		int maxSize = a4Size > pageSize ? (int)(a4Size / pageSize * pageWidth) : pageWidth;
		
		return maxSize;
	}
	
	/**
	 * Uses the same factor as computeScaledWidth, so both results keep the page's aspect ratio;
	 * the same 300 × 400 page would get a height of 1200.
	 */
	private int computeScaledHeight(PdfRenderer.Page page) {
		
		int pageWidth = page.getWidth();
		int pageHeight = page.getHeight();
		
		float pageSize = pageHeight > pageWidth ? pageHeight : pageWidth;
	
		float a4Size = NoteInfo.A4_Page.width > NoteInfo.A4_Page.height ? 
				NoteInfo.A4_Page.width : NoteInfo.A4_Page.height;
		
		int maxSize = a4Size > pageSize ? (int)(a4Size / pageSize * pageHeight) : pageHeight;
				
		return maxSize;
	}

	/**
	 * When background is false, the page is rendered on the calling thread and the new bitmap is
	 * returned, or null on failure or if the page is already being rendered. Otherwise the task is
	 * queued for RenderThread and null is returned.
	 */
	private Bitmap requestBitmap(final PdfRenderer renderer,
			final String pdfPath, final NotePage page, 
			final int pageIndex, final String cachePath, int maxSize, 
			final boolean recycleAfterUse,
			final boolean background) {

		Utils.currentTime();
		
		RenderTask task = new RenderTask();
		task.renderer = renderer;
		task.pageIndex = pageIndex;
		task.recycleAfterUse = recycleAfterUse;
		task.cachePath = cachePath;
		task.pageInfo = page;
		task.pdfPath = pdfPath;
		task.maxDimension = maxSize;

		// The bitmap is kept here because the caller receives it.
		if (background == false) {
			task.recycleAfterUse = false;
			doRender(task);
			return task.bitmap;
		}
		
		synchronized (renderQueue) {
			// A queued task for the same page, cache path and PDF path makes the new one
			// redundant. Queued tasks have not been rendered yet, so this returns null.
			for (RenderTask t : renderQueue) {
				if (t.pageIndex == pageIndex && t.cachePath.equals(cachePath)
						&& t.pdfPath.equals(pdfPath)
						&& task.maxDimension == maxSize) {
					return t.bitmap;
				}
			}

			renderQueue.add(task);
		}

		// The thread is created on the first background request and is never replaced after that.
		if (renderThread == null) {
			renderThread = new RenderThread();
			renderThread.start();
		}
		renderSignal.release();

		return null;
	}

	/**
	 * Callers pass only a file name, so the prefix depends on the name and not on the folder.
	 * Cache files are named prefix-renderSize-pageIndex, for example "<hash>-1400-3".
	 */
	public static String cachePathFor(final String pdfPath) {
		return PanelManager.PDF_CACHE_DIR + "/" + PdfPageCache.pathHash(pdfPath);
	}

	/**
	 * Lets the render thread end. The running thread keeps this cache reachable, so finalize never
	 * runs while it waits; the panel calls this when it is freed.
	 */
	public void release() {
		finalized = true;
		renderSignal.release();
	}

	@Override
	protected void finalize() throws Throwable {
		renderSignal.release();
		finalized = true;
		renderThread = null;
		super.finalize();
	}

	public void queueRender(final PdfRenderer renderer, final String pdfPath, 
			final NotePage page) {

		// Loads page info on demand, because docIndex comes from it. A page without docIndex has
		// no PDF page to render.
		if (!page.isInfoLoaded()) {
			page.loadInfo();
		}
		
		if (page.getPageInfo().docIndex == null) {
			return;
		}
		
		int pageIndex = (int)page.getPageInfo().docIndex;

		File pdfFile = new File(pdfPath);
		if (!pdfFile.exists()) {
			return;
		}

		String prefix = cachePathFor(pdfFile.getName());
		final String cachePath = prefix + "-" + renderSize + "-" + pageIndex;
		
		File cacheFile = new File(cachePath);
		// Queues a background render only when the file is missing. recycleAfterUse is true
		// because only the file on disk is wanted.
		if (!cacheFile.exists()) {
			requestBitmap(renderer, pdfPath, page, pageIndex, cachePath, 
					renderSize, true, true);
		}
	}

	public void prefetchPage(final PdfRenderer renderer, final String internalPdfPath,
			final NotePage info) {

		prefetchPageToCache(renderer, internalPdfPath, info, true);
	}

	/**
	 * Returns at once if the cache file exists. Otherwise fetchPageBitmap normally only queues a
	 * background render and returns null; the delayed recycle handles a bitmap that is returned
	 * anyway.
	 */
	public void prefetchPageToCache(final PdfRenderer renderer, final String internalPdfPath,
			final NotePage info, final boolean recycleBitmap) {

		if (info == null) return;
		if (info.getPageInfo() == null) return;
		if (info.getPageInfo().docIndex == null) return;
		
		int pageIndex = (int)(info.getPageInfo().docIndex);

		String prefix = cachePathFor(new File(internalPdfPath).getName());
		String cachePath = prefix + "-" + renderSize + "-" + pageIndex;

		if (new File(cachePath).exists()) {
			return;
		}

		final Bitmap bmp = fetchPageBitmap(renderer, internalPdfPath, info, true, true, true);
		if (recycleBitmap && bmp != null) {
			Utils.runInComputationThread(10000, new Consumer<Object>() {
				@Override
				public void accept(Object t) {
					if (!bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			});
		}
	}

	/**
	 * pageIndex is not used; the page to measure comes from pageInfo's docIndex.
	 */
	public float pdfPageHeight(PdfRenderer renderer, int pageIndex, NotePage pageInfo) {
		return getFixedPageHeight2(renderer, pageInfo);
	}
	
	/**
	 * Returns a stored height when there is one. Otherwise it measures the page, stores the result
	 * in the page info so later calls reuse it, and falls back to the A4 height on failure.
	 */
	public float getFixedPageHeight2(PdfRenderer renderer, NotePage pageInfo) {

		if (pageInfo != null && pageInfo.getPageInfo().height > 0) {
			return pageInfo.getPageInfo().height;
		}
		if (renderer != null) {
			try {
				// A null docIndex fails when it is unboxed inside this try, and the method then
				// returns the A4 height.
				PdfRenderer.Page page = acquirePage(renderer, pageInfo.getPageInfo().docIndex);
				int height = computeScaledHeight(page);
				releasePage(renderer, page);
				if (pageInfo != null) {
					pageInfo.getPageInfo().height = height;
				}
				return height;
			} catch (Exception ex) {
				XLog.error("getFixedPageHeight(" + pageInfo.getPageInfo().docIndex + ")", ex);
			}
		}
		return NoteInfo.A4_Page.height;
	}

	public float pdfPageWidth(PdfRenderer renderer, 
			int pageIndex, NotePage pageInfo) {

		return getFixedPageWidth2(renderer, pageInfo);
	}

	/**
	 * Returns a stored width when there is one. A null docIndex gives 1920; otherwise the page is
	 * measured once and the result stored, with the A4 width as the fallback.
	 */
	public float getFixedPageWidth2(PdfRenderer renderer, NotePage pageInfo) {
		if (pageInfo != null) {
			if (pageInfo.getPageInfo().width > 0) {
				return pageInfo.getPageInfo().width;
			}
		} 
		if (pageInfo.getPageInfo().docIndex == null) {
			return 1920;
		}
		
		int pageIndex = pageInfo.getPageInfo().docIndex;

		if (renderer != null) {
			try {
				PdfRenderer.Page page = acquirePage(renderer, pageIndex);
				int width = computeScaledWidth(page);
				releasePage(renderer, page);
				if (pageInfo != null) {
					pageInfo.getPageInfo().width = width;
				}
				return width;
			} catch (Exception ex) {
				XLog.error("getFixedPageWidth(" + pageIndex + ")", ex);
			}
		}
		return NoteInfo.A4_Page.width;
	}

	/**
	 * True only when an in-memory entry with a live bitmap exists and its cache file is still on
	 * disk.
	 */
	public boolean hasCachedBitmap(final String pdfPath, final int pageIndex) {

		synchronized (bitmapCache) {

			String cachePath = cachePathFor(FileUtils.getFileName(pdfPath))
					+ "-" + renderSize + "-" + pageIndex;
			for (BitmapEntry entry : bitmapCache) {
				if (entry.matches(cachePath, pageIndex)) {
					if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
						if (new File(cachePath).exists()) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Returns a reference counted page of the renderer. A renderer may only have one
	 * page open at a time; asking for another page of the same renderer throws
	 * {@link RendererMismatchException}.
	 */
	public PdfRenderer.Page acquirePage(PdfRenderer renderer, int pageIndex) throws Exception {

		synchronized (openPages) {
			for (PageHandle handle : openPages) {
				// The same page of the same renderer is shared by raising its count. Each such
				// call needs its own releasePage.
				if (handle.renderer == renderer) {
					if (handle.page != null) {
						if (handle.page.getIndex() == pageIndex) {
							handle.refCount++;
							return handle.page;
						}
					}
				}
				// A renderer can have only one page open, so a request for any other index is
				// refused. Callers catch this and open a second PdfRenderer on the file.
				if (handle.renderer == renderer) {
					if (handle.page.getIndex() != pageIndex) {
						throw new RendererMismatchException();
					}
				}
			}
		}

		PdfRenderer.Page page;

		try {
			// New pages start with a count of one and are added to openPages.
			page = renderer.openPage(pageIndex);
			PageHandle h = new PageHandle();
			h.page = page;
			h.refCount = 1;
			h.renderer = renderer;
			synchronized (openPages) {
				openPages.add(h);
			}
		} catch (Exception ex) {
			throw ex;
		}

		return page;
	}
	
	static class RendererMismatchException extends Exception {
		
	}

	/**
	 * Closes every tracked page whatever its count and forgets them all. Any handle still in use
	 * elsewhere ends up closed.
	 */
	public void releasePages() {
		List<PageHandle> leaks = new ArrayList<>(openPages);
		synchronized (openPages) {
			openPages.clear();
		}
		for (PageHandle i : leaks) {
			if (i.page != null) {
				try {
					i.page.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Lowers the count of the matching handle. A page that is not tracked here is closed directly,
	 * and any error from that close is ignored.
	 */
	public void releasePage(PdfRenderer renderer, PdfRenderer.Page page) {

		PageHandle handle = null;
		synchronized (openPages) {
			for (PageHandle i : openPages) {
				if (i.renderer != renderer) continue;
				if (i.page != page) continue;
				if (page.getIndex() != i.page.getIndex()) continue;
				i.refCount--;
				handle = i;
				break;
			}
		}
		if (handle != null) {
			// The page is closed only when its last user has released it.
			if (handle.refCount == 0) {
				handle.page.close();
				synchronized (openPages) {
					openPages.remove(handle);
				}
			}
		} else {
			try {
				page.close();
			} catch (Exception ex) {
			
			}
		}

		return;
	}

	/**
	 * Renders a page straight into the caller's bitmap using the view transform. activeRenders is
	 * raised for the duration, so the background thread holds off.
	 */
	public void renderPageToBitmap(Bitmap bitmap, NoteInfo noteInfo, NotePage pageInfo,
			PdfRenderer renderer, int pageIndex, int pageWidth, int pageHeight,
			Rect visibleRect, TransformMatrix transform) {

		if (renderer == null) {
			return;
		}

		Integer docIndex = pageInfo.getPageInfo().docIndex;
		if (docIndex == null) {
			return;
		}

		int index = docIndex;
		PdfRenderer.Page page = null;
		activeRenders.addAndGet(1);

		try {
			try {
				page = acquirePage(renderer, index);
			} catch (RendererMismatchException ex) {
				File pdfFile = new File(noteInfo.getPdfPath());
				if (!pdfFile.exists()) {
					return;
				}
				renderer = new PdfRenderer(ParcelFileDescriptor.open(
						pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
				page = acquirePage(renderer, index);
			} catch (Exception ex) {
				XLog.error("pdf " + pageInfo.getPageInfo().docIndex + " failed..");
				return;
			}

			int bitmapWidth = page.getWidth();
			int bitmapHeight = page.getHeight();

			int pdfWidth = (int) (panelManager.getFixedPageWidth(renderer, pageInfo));
			int pdfHeight = (int) (panelManager.getFixedPageHeight(renderer, pageInfo));

			Rect pageRect = new Rect(0, 0, pdfWidth, pdfHeight);
			panelManager.rectToScreenPos(pageRect, transform);

			// preScale is applied before the translation, so a page point x lands at x × scale −
			// offsetX. A 612-wide page with a fixed width of 918 and scaleX of 2 gets a scale of
			// 3, and x = 100 with offsetX 50 maps to 250.
			Matrix m = new Matrix();
			m.setTranslate(-transform.offsetX, -transform.offsetY);
			m.preScale(transform.scaleX * ((float) pdfWidth / bitmapWidth),
					transform.scaleY * ((float) pdfHeight / bitmapHeight));

			Bitmap.Config cfg = Bitmap.Config.ARGB_8888;
			Utils.currentTime();
			page.render(bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		} catch (Exception ex) {
		} finally {
			// The counter is lowered on every path. If page is still null, releasePage finds no
			// handle and its direct close fails inside its own catch.
			activeRenders.decrementAndGet();
			releasePage(renderer, page);
		}
	}

	/**
	 * The bitmap is already drawn with the view transform, so it is placed at 0, 0.
	 */
	public void drawPage(final Canvas canvas, final NoteInfo noteInfo, 
			final NotePage pageInfo, final PdfRenderer renderer, final int pageIndex, 
			int pageWidth, int pageHeight,
			Rect visibleRect, TransformMatrix transform) {

		if (renderer == null) {
			return;
		} 
		
		System.currentTimeMillis();
		final Bitmap bitmap = renderPageBitmap(renderer, noteInfo.getPdfPath(), 
				pageInfo, pageWidth, pageHeight, transform);
		
		synchronized (renderer) {

			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}

			// On the background canvas, only the first pass (counter 1) draws. Later passes skip
			// drawing and only arrange recycling while exporting.
			if (canvas == this.panelManager.getBackgroundCanvas() && pageInfo.counter > 1) {
				if (allowRecycle == false) {
					Utils.runInComputationThread(20000, new Consumer<Object>() {
						@Override
						public void accept(Object t) {
							if (!bitmap.isRecycled())
								bitmap.recycle();
						}
					});
				}
				return;
			}
			
			Paint  p = new Paint();
			// Anti-aliasing is turned on when either side is larger than 600.
			if (bitmap.getWidth() > 600 || bitmap.getHeight() > 600) {
				p.setAntiAlias(true);
			}
			canvas.drawBitmap(bitmap, 0, 0, p);
		}
		
		// Refreshes the screen after the first background draw.
		if (pageInfo.counter == 1 && canvas == this.panelManager.getBackgroundCanvas()) {
			panelManager.drawScreen();
		}

		// During export renderPageBitmap does not recycle, so the bitmap is recycled here after a
		// delay.
		if (allowRecycle == false) {
			Utils.runInComputationThread(20000, new Consumer<Object>() {
				@Override
				public void accept(Object t) {
					if (!bitmap.isRecycled())
						bitmap.recycle();
				}
			});
		}
	}
	
	/**
	 * Returns a bitmap the size of the view, with the page drawn through the transform. A
	 * PageCacheEntry hit for this path, page, transform and panel size skips rendering altogether.
	 */
	public Bitmap renderPageBitmap(PdfRenderer currentRenderer,
			final String pdfPath, final NotePage pageInfo, 
			int pageWidth, int pageHeight,
			TransformMatrix transform) {
		
		if (currentRenderer == null) {
			return null;
		}

		PdfRenderer renderer = currentRenderer;

		if (pageInfo.getPageInfo().docIndex == null) {
			return null;
		}

		int pageIndex = (int)pageInfo.getPageInfo().docIndex;

		System.currentTimeMillis();
		
		PageCacheEntry entry = new PageCacheEntry(pdfPath, 
				pageInfo.getPageInfo().docIndex, transform, panelManager.getWidth(), 
				panelManager.getHeight());
		Bitmap cacheBitmap = entry.loadBitmap();

		if (cacheBitmap != null) {
			return cacheBitmap;
		}
		
		BitmapHolder bmh = new BitmapHolder();
		
		int key = pageInfo.getPageInfo().docIndex;
		
		bmh.pageState.copyFrom(transform);
		
		PdfRenderer.Page page = null;
		
		boolean openRenderer = false;
		try {
			// The shared renderer has another page open, so the PDF is opened separately here and
			// closed before returning.
			page = acquirePage(renderer, pageIndex);
		} catch (RendererMismatchException ex) {
			
			File pdfFile = new File(pdfPath);
			if (!pdfFile.exists()) {
				return null;
			} 
			
			try {
				renderer  = new PdfRenderer(ParcelFileDescriptor.open(
						pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
				openRenderer = true;
				page = acquirePage(renderer, pageIndex);
			} catch (Exception exx) {
				return null;
			}
			
		} catch (Exception ex) {
			XLog.error("pdf " + pageInfo.getPageInfo().docIndex, ex);
			return null;
		}

		int bitmapWidth = page.getWidth();
		int bitmapHeight = page.getHeight();

		int pdfWidth = (int)(panelManager.getFixedPageWidth(renderer, pageInfo));
		int pdfHeight = (int)(panelManager.getFixedPageHeight(renderer, pageInfo));

		Rect pageRect = new Rect(0, 0, pdfWidth, pdfHeight);
		panelManager.rectToScreenPos(pageRect);
		
		// Uses the same matrix as renderPageToBitmap, so both paths place the page identically.
		Matrix m = new Matrix();
		m.setTranslate(-transform.offsetX, -transform.offsetY);
		int w = pdfWidth;
		float scaleX = (float)w/(bitmapWidth);
		scaleX = scaleX * transform.scaleX;				
		int h = pdfHeight;
		float scaleY = (float)h/(bitmapHeight);
		scaleY = scaleY * transform.scaleY;
		m.preScale(scaleX, scaleY);
		
		Bitmap.Config cfg = Bitmap.Config.ARGB_8888; 
		if (bmh.bitmap == null) {
			// An OutOfMemoryError is retried once after System.gc. A second failure propagates to
			// the caller.
			try {
				bmh.bitmap = Bitmap.createBitmap(pageWidth, pageHeight, cfg);
			} catch (OutOfMemoryError ex) {
				System.gc();
				bmh.bitmap = Bitmap.createBitmap(pageWidth, pageHeight, cfg);
			}
		} 
		// A bitmap that has the wrong size or is recycled is replaced, and the old one is recycled
		// later on a computation thread.
		if (bmh.bitmap.getWidth() != pageWidth  
			|| bmh.bitmap.getHeight() != pageHeight
			|| bmh.bitmap.isRecycled()) {
			
			if (!bmh.bitmap.isRecycled()) {
				final Bitmap bitmap = bmh.bitmap;
				Utils.runInComputationThread(20000, new Consumer<Object>() {

					@Override
					public void accept(Object t) {
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				});
			}
			
			try {
				bmh.bitmap = Bitmap.createBitmap(pageWidth, pageHeight, cfg);
			} catch (OutOfMemoryError ex) {
				System.gc();
				bmh.bitmap = Bitmap.createBitmap(pageWidth, pageHeight, cfg);
			}
		} 

		if (bmh.bitmap == null || bmh.bitmap.isRecycled()) {
			releasePage(renderer, page);
			return null;
		}

		// Fills the bitmap with white, then detaches it from the canvas.
		Canvas c = new Canvas();
		c.setBitmap(bmh.bitmap);
		c.drawColor(Color.WHITE);
		c.setBitmap(null);

		if (bmh.bitmap.getHeight() < 500) {
			if (bmh.bitmap.isRecycled()) return null;
			
			page.render(bmh.bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		} else {
			if (bmh.bitmap.isRecycled()) return null;
			
			page.render(bmh.bitmap, null, m, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		}
		
		final Bitmap bmp = bmh.bitmap;
		// Saves the render to PageCacheEntry in the background and recycles it after a further
		// delay. Callers must finish using the returned bitmap before then.
		if (allowRecycle) {
			Utils.runInComputationThread(new Consumer<Object>() {

				@Override
				public void accept(Object t) {
					synchronized (bmp) {
						if (!bmp.isRecycled()) {
							entry.saveBitmap(bmp, true);
						}
					}

					Utils.runInComputationThread(20000, new Consumer<Object>() {

						@Override
						public void accept(Object t) {
							synchronized (bmp) {
								if (!bmp.isRecycled()) {
									bmp.recycle();
								}
							}
						}

					});
				}
			});
		}

		if (null != page)
			releasePage(renderer, page);

		if (openRenderer) {
			renderer.close();
		}
		
		return bmh.bitmap;
	}

	/**
	 * pagePosition is the panel's page index, and cacheBitmap measures eviction distance from it.
	 */
	private class BitmapEntry {
		String cachePath;
		Bitmap bitmap;
		int pageIndex;
		int pagePosition;

		public BitmapEntry(String cachePath, Bitmap bitmap, int pageIndex, int pagePosition) {
			this.cachePath = cachePath;
			this.bitmap = bitmap;
			this.pageIndex = pageIndex;
			this.pagePosition = pagePosition;
		}
		
		/**
		 * The bitmap is recycled on a new thread after the 8000 delay given to
		 * Utils.runInNewThread, so a caller still drawing it has time to finish.
		 */
		public void release() {
			cachePath = "";
			final Bitmap bmp = bitmap;
			Utils.runInNewThread(8000, new Consumer<Object> () {

				@Override
				public void accept(Object t) {
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			});
		}

		public boolean matches(String cachePath, int pageIndex) {
			return this.cachePath != null && pageIndex == this.pageIndex && this.cachePath.equals(cachePath);
		}

	}
	
	/**
	 * pageIndex is a one-based page number, or -1 for a URI link; a link with neither is dropped.
	 */
	private static void addLink(PageLinks pageLinks, int pageIndex, String uri, PdfDictionary link) {
		if (pageIndex <= 0 && uri == null) {
			return;
		}
		
		PdfArray rect = link.getAsArray(PdfName.RECT);
		double[] rd = java.util.stream.IntStream.range(0, rect.size()).mapToDouble(i -> rect.getAsNumber(i).doubleValue()).toArray();
		if (rd == null || rd.length != 4)
			return;
		
		// flip the y axis: PDF coordinates start at the bottom of the page
		RectF rf = new RectF((float)rd[0], (float)(pageLinks.height-rd[3]), (float)rd[2], (float)(pageLinks.height-rd[1]));
		PageLink pageLink = new PageLink(pageIndex, rf, uri);
		pageLinks.links.add(pageLink);
	}

	/**
	 * Returns a live bitmap that is already cached for this key, which the caller should use in
	 * place of its own. Otherwise it stores the given bitmap and returns null. Pages outside the
	 * panel's range are not cached.
	 */
	private Bitmap cacheBitmap (Bitmap bitmap, final String pdfPath, final NotePage pageInfo, 
			final String cachePath, final int pageIndex) {
		
		synchronized (bitmapCache) {

			int itemIndex = this.panelManager.pageIndexOf(pageInfo);
			if (itemIndex < 0 || itemIndex >= this.panelManager.pageCount()) {
				return null;
			}
			
			// Removes later duplicates of each key, so only the earliest entry for a key remains.
			int j = 0;
			for (int i = 0; i < bitmapCache.size(); ++i) {
				BitmapEntry c = bitmapCache.get(i);
				for (j = i+1; j < bitmapCache.size(); ++j) {
					BitmapEntry t = bitmapCache.get(j);
					if (t.matches(c.cachePath, c.pageIndex)) {
						bitmapCache.remove(t);
						XLog.dbg("remove >>>>>>>>>> " + j);
						--j;
					}
				}
			}
			
			for (int i = 0; i < bitmapCache.size(); ++i) {
				BitmapEntry t = bitmapCache.get(i);
				if (t.matches(cachePath, pageIndex)) {
					if (t.bitmap != null && ! t.bitmap.isRecycled()) {
						return t.bitmap;
					}
				}
			}

			// evict the entry farthest from the requested page
			if (bitmapCache.size() >= maxCacheSize) {
				// With entries at positions 2, 5 and 9 and a request for position 4, the distances
				// are 5 and 2, so the entry at 9 is evicted. On a tie, the entry with the smallest
				// position is evicted.
				int maxPosition = -1;
				int minPosition = Integer.MAX_VALUE;
				int maxItem = 0;
				int minItem = 0;
				for (int i = 0; i < bitmapCache.size(); i++) {
					BitmapEntry e = bitmapCache.get(i);
					if (e.pagePosition > maxPosition) {
						maxPosition = e.pagePosition;
						maxItem = i;
					}
					if (e.pagePosition < minPosition) {
						minPosition = e.pagePosition;
						minItem = i;
					}
				}

				int maxDist = Math.abs(itemIndex - maxPosition);
				int minDist = Math.abs(itemIndex - minPosition);

				int remove = maxDist > minDist ? maxItem : minItem;
				if (remove >= 0 && remove < bitmapCache.size()) {
					BitmapEntry item = bitmapCache.remove(remove);
					item.release();
				}
			}

			// A null return tells loadOrRender that the caller's bitmap is now the cached one.
			bitmapCache.add(new BitmapEntry(cachePath, bitmap, pageIndex, itemIndex));

			return null;
		}
	}
	
	/**
	 * The document takes the size of the first file's first page. Every page of every file is then
	 * copied in list order; an empty list fails at get(0).
	 */
	public static void mergePdfs(List<String> files, String newFile) throws IOException, DocumentException {
		Document document = new Document(new PdfReader(files.get(0)).getPageSize(1));
		PdfCopy copy = new PdfCopy(document, new FileOutputStream(newFile));
		document.open();
		for (int i = 0; i < files.size(); i++) {
			PdfReader reader = new PdfReader(files.get(i));
			int cnt = reader.getNumberOfPages();
			for(int j = 1; j <= cnt; j++) {
				document.newPage();
				copy.addPage(copy.getImportedPage(reader, j));
			}
		}
		document.close();
	}

	final static int maxPagesPerPdf = 10;

	/**
	 * A null list means all pages. Fewer than maxPagesPerPdf pages go straight to writePdf;
	 * otherwise the pages are written in chunks to temporary files, which are then merged.
	 */
	public boolean exportPages(String fileName, List<Integer> pageNumbers) throws Exception {
		int pageCount = this.panelManager.pageCount();
		if (pageNumbers == null) {
			pageNumbers = new ArrayList<>();
			for (int i = 0; i < pageCount; ++i) {
				pageNumbers.add(i);
			}
		}
		if (pageNumbers.size() < maxPagesPerPdf) {
			writePdf(fileName, pageNumbers);
			return true;
		}

		// generate multiple pdf files.
		String pdfDir = PanelManager.SD_DIR + "/note/temp/pdfs/";
		new File(pdfDir).mkdirs();
		String prefix = pdfDir + "/" + Utils.currentTime();
		List<Integer> tmp = new ArrayList<>();
		List<String> pdfFiles = new ArrayList<>();

		int count = 0;
		int cursor = 0;
		String pdf;
		// Splits the pages into runs of ten. For 23 pages, three files with 10, 10 and 3 pages are
		// written and then merged in order. Exactly ten pages also take this path, as a single
		// chunk.
		while (cursor < pageNumbers.size()) {
			pdf = prefix + count + ".pdf";
			tmp.clear();
			for (int i = 0; i < maxPagesPerPdf; ++i) {
				if (cursor >= pageNumbers.size()) break;
				tmp.add(pageNumbers.get(cursor++));
			}
			if (!writePdf(pdf, tmp)) {
				XLog.error("save pdf: " + pdf + ", " + fileName);
				return false;
			}
			++count;
			pdfFiles.add(pdf);
		}

		mergePdfs(pdfFiles, fileName);

		return true;
	}

	/**
	 * Rasterizes each page to a PNG at 1.5 times its size and adds it as a full-page image with no
	 * margins. Indexes that are out of range, and pages that fail, are skipped. An empty or null
	 * list returns false.
	 */
	public boolean writePdf(String fileName, List<Integer> pageNumbers) throws Exception {

		if (pageNumbers == null || pageNumbers.isEmpty()) {
			return false;
		}

		new File(fileName).getParentFile().mkdirs();
		Document pdf = new Document();
		PdfWriter writer = PdfWriter
				.getInstance(pdf, new FileOutputStream(fileName));

		pdf.setMargins(0, 0, 0, 0);

		String tempDir = PanelManager.SD_DIR + "/note/temp/pdf/";
		new File(tempDir).mkdirs();

		NoteInfo pi = panelManager.getNoteInfo();
		
		float scale = 1.5f;
		float totalH = pi.height;
		float totalW = pi.width;

		Bitmap b;
		// Stops renderPageBitmap from recycling bitmaps that the export code is still drawing
		// with.
		allowRecycle = false;
		int pageCount = this.panelManager.pageCount();
		for (int pageNumber : pageNumbers) {
			if (pageNumber < 0 || pageNumber >= pageCount) {
				continue;
			}

			NotePage ni;

			try {

				ni = this.panelManager.getPage(pageNumber);
				if (ni == null) {
					continue;
				}
				if (!ni.isContentLoaded()) {
					ni.loadContent(ni.getFilePath());
				}

				boolean strict = true;
				int pageWidth, pageHeight;

				// Infinite notes take their size from the panel's page rect and are drawn with
				// drawPageToCanvas. Other notes use the fixed page size and a preview method.
				if (pi.type == NoteInfo.NoteType.infinite) {
					final Rect rc = this.panelManager.getPageRect(pageNumber);
					pageWidth = rc.width();
					pageHeight = rc.height();
				} else {
					pageWidth = (int) this.panelManager.getFixedPageWidth(ni,
							pageNumber);
					pageHeight = (int) this.panelManager.getFixedPageHeight(ni,
							pageNumber);
					strict = false;
				}
				
				// avoid out of memory
				int bmpWidth;
				int bmpHeight;
				
				if (ni.getPageInfo().type == NoteInfo.PageType.document ||
						pi.type == NoteInfo.NoteType.document) {
					bmpWidth = (int)(pageWidth*scale);
					bmpHeight = (int)(pageHeight*scale);
				} else {
					// Non-document pages lose one pixel when the product is a whole number: 800 ×
					// 1.5 − 0.1 = 1199.9, which truncates to 1199.
					bmpWidth = (int)(pageWidth*scale-0.1);
					bmpHeight = (int)(pageHeight*scale-0.1);
				}
				
				// Caps the longer side at 14400 and keeps the ratio. An 18000 × 6000 bitmap
				// becomes 14400 × 4800.
				if (bmpWidth > 14400 || bmpHeight > 14400) {
					if (bmpWidth > bmpHeight) {
						bmpHeight = (int)(bmpHeight / ((float)bmpWidth/14400));
						bmpWidth = 14400;
					} else {
						bmpWidth = (int)(bmpWidth / ((float)bmpHeight/14400));
						bmpHeight = 14400;
					}
				}

				Canvas c = new Canvas();
				b = Bitmap.createBitmap(bmpWidth, bmpHeight,
							Bitmap.Config.ARGB_8888);

				// The document is opened on the first page that gets this far, so its first page
				// takes that page's size.
				if (!pdf.isOpen()) {
					pdf.setPageSize(new Rectangle(0, 0, bmpWidth, bmpHeight));
					pdf.open();
				}
					
				c.setBitmap(b);
				c.drawColor(Color.WHITE);

				// If no branch applies, the page is exported as a blank white image.
				if (strict) {

					this.panelManager.drawPageToCanvas(ni, c, bmpWidth, bmpHeight);

				} else if (this.panelManager.isPdfPageMode(ni)) {
					
					this.panelManager.getPdfPagePreview(this.panelManager.getPdfRenderer(), pi, ni,
							pageNumber, c, b, bmpWidth, bmpHeight);
				} else if (PanelManager.isFixedPageMode(pi)) {
					
					this.panelManager.getPagePreview(this.panelManager.getPdfRenderer(), pi, ni, pageNumber, c, b, bmpWidth, bmpHeight, 0, 0,
						bmpWidth, bmpHeight, null);
				}
				
				String fname = tempDir + "/pdf" + pageNumber + ".png";
				FileOutputStream os = new FileOutputStream(fname);
				// PNG is lossless, so the quality value of 98 has no effect.
				b.compress(Bitmap.CompressFormat.PNG, 98, os);
				os.flush();
				os.close();
				
				Image img = Image.getInstance(fname);
				img.setCompressionLevel(5);
				pdf.setPageSize(new Rectangle(0, 0, bmpWidth, bmpHeight));
				pdf.add(img); 
				b.recycle();

			} catch (Exception ex) {
				XLog.error("save pdf", ex);
			} catch (OutOfMemoryError err) {
				XLog.error("save pdf");
			}
		}

		// Restored only after the loop, which catches page errors and OutOfMemoryError so it can
		// finish.
		allowRecycle = true;
		pdf.close();
		writer.close();
		FileUtils.deleteDirectory(new File(tempDir));
		return true;

	}

	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public void setRenderSize(int size) {
		// Clamps to maxSize, so setRenderSize(4000) stores 2800.
		renderSize = size > maxSize ? maxSize : size;
	}

	public Bitmap getPageBitmap(PdfRenderer renderer, String pdfPath, NotePage pageInfo) {
		return fetchPageBitmap(renderer, pdfPath, pageInfo, false, true, true);
	}

	/**
	 * Looks in memory first, then either loads or renders the page. When requestFromThread is
	 * false, rendering happens asynchronously and null is returned.
	 */
	public Bitmap fetchPageBitmap(final PdfRenderer renderer, final String pdfPath,
			final NotePage pageInfo, final boolean recycleAfterUse,
			final boolean ownThread, final boolean requestFromThread) {
		
		if (renderer == null) {
			return null;
		}

		Integer di = pageInfo.getPageInfo().docIndex;
		if (di == null) {

			return null;
		}

		int pageIndex = di;

		File pdfFile = new File(pdfPath);
		String prefix = cachePathFor(pdfFile.getName());

		final String cacheBmpKey = prefix + "-" + renderSize + "-" + pageIndex;

		synchronized (bitmapCache) {
			BitmapEntry match = null;
			for (BitmapEntry entry : bitmapCache) {
				if (!entry.matches(cacheBmpKey, pageIndex)) {
					continue;
				}
				if (entry.bitmap == null || entry.bitmap.isRecycled()) {
					continue;
				}
				// a cached bitmap is only used while its cache file still exists
				if (new File(cacheBmpKey).exists()) {
					return entry.bitmap;
				}
				match = entry;
				break;
			}
			if (match != null) {
				bitmapCache.remove(match);
			}
		}
		
		// ownThread becomes requestBitmap's background flag, so true queues the render and false
		// renders here.
		if (requestFromThread) {
			return loadOrRender(renderer, pdfPath, pageInfo, cacheBmpKey, pageIndex,
					recycleAfterUse, ownThread);
		}

		// The current page is rendered synchronously, but on a new thread.
		if (this.panelManager.getCurrentPageIndex() == this.panelManager.
				pageIndexOf(pageInfo)) {
			
			Utils.runInNewThread(new Consumer<Object> () {

				@Override
				public void accept(Object t) {
					renderInBackground(renderer, pdfPath, pageInfo, cacheBmpKey, 
							pageIndex, recycleAfterUse, t);
				}
			});
		} else {
			loadOrRender(renderer, pdfPath, pageInfo, cacheBmpKey, 
					pageIndex, recycleAfterUse, true);
		}

		return null;
	}

	/**
	 * Decodes the cache file if it exists and registers the result in bitmapCache. If the file is
	 * missing or cannot be decoded, it requests a render instead.
	 */
	private Bitmap loadOrRender (final PdfRenderer renderer,
			final String pdfPath, final NotePage pageInfo, final String cachePath,
			final int pageIndex,
			final boolean recycleAfterUse,
			boolean ownThread) {

		File cachefile = new File(cachePath);
		if (cachefile.exists()) {
			try {
				Bitmap cachedBmp = BitmapUtils.restoreBitmapFromCache(cachePath);
				if (cachedBmp != null) {
					// Only bitmaps from the panel's own renderer are kept in memory. If
					// cacheBitmap already holds a live bitmap, the freshly decoded copy is
					// recycled and the held one is returned.
					if (renderer == panelManager.getPdfRenderer()) {
						Bitmap presentBmp = cacheBitmap(cachedBmp, pdfPath, pageInfo, cachePath, pageIndex);
						if (presentBmp != null) {
							if (!presentBmp.isRecycled()) {
								if (presentBmp != cachedBmp) {
									if (!cachedBmp.isRecycled())
										cachedBmp.recycle();
								}
								return presentBmp;
							}
						}
					}
					return cachedBmp;
				}
			} catch (Exception ex) {
				XLog.error("get pdf bitmap from cache error");
			}
		}

		Bitmap bitmap;
		
		// This is non-null only for a synchronous render.
		bitmap = requestBitmap(renderer, pdfPath, pageInfo, pageIndex, cachePath, 
				renderSize, recycleAfterUse, ownThread);
		
		if (bitmap != null) {
			if (renderer == panelManager.getPdfRenderer() && recycleAfterUse == false) {
				cacheBitmap(bitmap, pdfPath, pageInfo, cachePath, pageIndex);
			}
		}

		return bitmap;
	}

	/**
	 * width and height are in PDF units and are used to flip link rects.
	 */
	public static class PageLinks {
		public int pageNumber;
		public float width;
		public float height;
		public List<PageLink> links = new ArrayList<>();

		public boolean hasLinks() {
			return !links.isEmpty();
		}
	}

	public static class PageLink {

		private int destPage = 0;
		private RectF bounds = null;
		private String uri = null;

		public PageLink(int destPage, RectF bounds, String uri) {
			this.destPage = destPage;
			// The bounds are copied on the way in and on the way out, so callers cannot change a
			// link's rect.
			this.bounds = new RectF(bounds);
			this.uri = uri;
		}

		public int getDestPage() {
			return destPage;
		}

		public RectF getBounds() {
			return new RectF(bounds);
		}

		public String getUri() {
			return uri;
		}
	}

	/**
	 * Static lookup tables for readPageLinks: named destination to object number, and page object
	 * number to one-based page number. They are shared by every caller and track currentPdfPath.
	 */
	private static HashMap<String, Integer> destinations = new HashMap<>();
	private static HashMap<Integer, Integer> pagesLookup = new HashMap<>();
	
	/**
	 * Uses the MD5 of the path, or the bare file name if MD5 is unavailable.
	 */
	public static String pathHash(String path) {
		String hash;
		try {
			hash = Utils.getMD5(path);
		} catch (NoSuchAlgorithmException e) {
			hash = new File(path).getName();
		}
		return hash;
	}
	
	
	/**
	 * Fills parent from one bookmark map. An entry without a "Title" is left empty and its
	 * children are not read.
	 */
	private static void parseCatalogEntry(HashMap<String, Object> table, 
			PdfCatalog parent, 
			HashMap<String, Integer> destinations, 
			HashMap<Integer, Integer> pages) throws Exception {

		String title = (String) table.get("Title");
		String pind = (String) table.get("Page");
		String dest = (String) table.get("Named");

		if (title != null) {

			parent.title = title;

			if (pind != null) {
				// SimpleBookmark gives values such as "3 XYZ 0 792 0". The first token is the
				// one-based page, so this stores page 2.
				String[] parts = pind.split(" ");
				if (parts.length >= 1) {
					try {
						parent.page = Integer.parseInt(parts[0])-1;
					} catch (Exception e) {
						XLog.error("parse pdf catalog failed", e);
					}
				}
			} else if (dest != null) {
				Integer dp = destinations.get(dest);

				// Values for these anchors are used as page numbers directly. Other names are
				// treated as object numbers and resolved through pages.
				if (dest.startsWith("__WKANCHOR_")) {
					parent.page = dp-1;
				} else if (dp != null && pages.get(dp) != null) {
					parent.page = pages.get(dp)-1;
				}
			}

			// Child bookmarks are parsed recursively and appended in order.
			ArrayList list = (ArrayList) table.get("Kids");
			HashMap entry;
			if (list != null) {
				PdfCatalog child;
				for (Object i : list) {
					child = new PdfCatalog();
					entry = (HashMap) i;
					if (entry != null) {
						parseCatalogEntry(entry, child, destinations, pages);
						parent.kids.add(child);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null only when the file is missing. A parse failure is logged, and the bookmarks
	 * read so far are returned.
	 */
	public static PdfCatalog readCatalog(final String pdfPath) {
		PdfCatalog catalog = new PdfCatalog();
		
		PdfReader pdfReader = null;
		File file = new File(pdfPath);
		if (!file.exists()) {
			XLog.error("pdf file not exists");
			return null;
		}
		try {
			HashMap<String, Integer> namedDestinations = new HashMap<String, Integer>();
			HashMap<Integer, Integer> pagesLookupMap = new HashMap<Integer, Integer>();

			pdfReader = new PdfReader(new RandomAccessFileOrArray(pdfPath), null);
			
			int pageCount = pdfReader.getNumberOfPages();
			
			pagesLookupMap.clear();
			namedDestinations.clear();
			PdfNumber pageRef = null;
			PdfIndirectReference destination;

			for(int i = 1; i <= pageCount; i++) {
				pagesLookupMap.put(pdfReader.getPageOrigRef(i).getNumber(), i);
			}
			// Names-tree destinations whose first element is a page reference store that
			// reference's object number.
			for (Map.Entry<String, PdfObject> entry : ((Map<String, PdfObject>) pdfReader.getNamedDestinationFromNames()).entrySet()) {
	
				PdfObject objKid = entry.getValue();
	
				if (objKid instanceof PdfArray) {
					PdfArray kidsArray = (PdfArray) objKid;
	
					if (kidsArray.isEmpty())
						continue;
	
					destination = kidsArray.getAsIndirectObject(0);
	
					if (destination != null) {
	
						namedDestinations.put(entry.getKey(), destination.getNumber());
					}
				}
			}
			// Destinations whose first element is a plain number store that number and overwrite
			// any earlier value for the same name.
			for (Map.Entry entry : pdfReader.getNamedDestination().entrySet()) {

				Object objKid = entry.getValue();

				if (objKid instanceof PdfArray) {
					PdfArray kidsArray = (PdfArray) objKid;

					if (kidsArray.isEmpty())
						continue;

					pageRef = kidsArray.getAsNumber(0);

					if (pageRef != null) {

						((HashMap) namedDestinations).put(entry.getKey(), pageRef.intValue());
					}
				}
			}
			List<HashMap<String, Object>> catalogInfo = (List) SimpleBookmark.getBookmarkList(pdfReader);
			if (catalogInfo == null) return catalog;
			PdfCatalog entryCatalog;
			for (int i = 0; i < catalogInfo.size(); ++i) {
				HashMap<String, Object> table = catalogInfo.get(i);
				entryCatalog = new PdfCatalog();
				if (table != null) {
					parseCatalogEntry(table, entryCatalog, namedDestinations, pagesLookupMap);
					catalog.kids.add(entryCatalog);
				}
			}
		} catch (Exception ex) {
			XLog.error("readPdf(" + pdfPath + ")", ex);
		} finally {
			if (pdfReader != null) {
				pdfReader.close();
			}
		}
		
		return catalog;
	}

	private static String currentPdfPath = "";

	/**
	 * pageIndex is one-based here. Returns null when the page is out of range, when it has no
	 * annotations, or on any error.
	 */
	public static PageLinks readPageLinks(final String pdfPath, int pageIndex) {
		PageLinks pageLinks;
		PdfReader pdfReader = null;
		
		File file = new File(pdfPath);
		if (!file.exists()) {
			XLog.error("pdf file not exists");
			return null;
		}
		try {
			pdfReader = new PdfReader(new RandomAccessFileOrArray(pdfPath), null);
			
			if (pageIndex > pdfReader.getNumberOfPages()) 
				return null;
			
			PdfDictionary page = pdfReader.getPageN(pageIndex);

			pageLinks = new PageLinks();
			
			Rectangle rect = pdfReader.getPageSize(pageIndex);
			
			pageLinks.width = rect.getWidth();
			pageLinks.height = rect.getHeight();
			
			PdfArray annots = page.getAsArray(PdfName.ANNOTS);
			
			File pdfFile = new File(pdfPath);
			
			int pageNumber = pdfReader.getNumberOfPages();
			
			// the lookup tables are only rebuilt when another document is read
			if (!pdfFile.getAbsolutePath().equals(currentPdfPath)) {
				pagesLookup.clear();
				destinations.clear();

				PdfIndirectReference destination;
				for (int i = 1; i <= pageNumber; i++) {
					pagesLookup.put(pdfReader.getPageOrigRef(i).getNumber(), i);
				}

				for (Map.Entry<String, PdfObject> entry : ((Map<String, PdfObject>) pdfReader.getNamedDestinationFromNames()).entrySet()) {

					PdfObject objKid = entry.getValue();

					if (objKid instanceof PdfArray) {
						PdfArray kidsArray = (PdfArray) objKid;

						if (kidsArray.isEmpty())
							continue;

						destination = kidsArray.getAsIndirectObject(0);

						if (destination != null) {

							destinations.put(entry.getKey(), destination.getNumber());
						}
					}
				}
			}
			
			// Updated even when the page has no annotations. doRender also reads this path when it
			// cannot find a file.
			currentPdfPath = pdfFile.getAbsolutePath();
			

			if (annots == null) {
				return null;
			}

			
			PdfDictionary linkAnnot;
			PdfObject subType;
			PdfDictionary action;
			PdfName actionType;
			PdfObject uri;
			String uriStr;
			PdfObject dest;
			for (PdfObject linkObj : annots.getElements()) {
				linkAnnot = (PdfDictionary) PdfReader.getPdfObject(linkObj);
				// Only link annotations are kept; other subtypes are skipped.
				subType = linkAnnot.get(PdfName.SUBTYPE);
				if (!subType.toString().equals("/Link")) {
					continue;
				}

				action = (PdfDictionary) linkAnnot.getDirectObject(PdfName.A);

				if (action == null) {
					// A link with no action may carry Dest, as a page reference or as an array
					// that starts with one.
					if (linkAnnot.contains(PdfName.DEST)) {

						dest = linkAnnot.get(PdfName.DEST);

						PdfIndirectReference ref = null;
						if (dest instanceof PRIndirectReference) {
							ref = (PRIndirectReference) dest;
						} else if (dest instanceof PdfArray) {
							
							PdfArray destArray = (PdfArray) dest;

							if (destArray.size() < 1)
								continue;

							try {
								ref = (PRIndirectReference) destArray
										.getPdfObject(0);
							} catch (Exception ex) {

							}
						}
						
						if (ref == null)
							continue;

						Integer destPage = pagesLookup.get(ref.getNumber());
						// The reference may point to a destination array instead of a page, so
						// that array's first element is tried as the page.
						if (destPage == null) {
							PdfObject indirect = pdfReader.getPdfObject(ref.getNumber());
							if (indirect != null && indirect instanceof PdfArray) {
								PdfArray ar = (PdfArray) indirect;
								if (ar.size() > 0) {
									PdfObject p3 = ar.getPdfObject(0);
									if (p3 instanceof PRIndirectReference) {
										PRIndirectReference ref2 = (PRIndirectReference) p3;
										destPage = pagesLookup.get(ref2.getNumber());
									}
								}
							}
						}
						if (destPage != null) {
							addLink(pageLinks, destPage, null, linkAnnot);
						}
					}

					continue;
				}

				actionType = (PdfName) action.getDirectObject(PdfName.S);

				if (actionType != null) {
					
					if (actionType.toString().equals("/GoTo")) {
						dest = action.getDirectObject(PdfName.D);

						if (!(dest instanceof PdfArray)) {
							// Named destinations are resolved through the static tables, and the
							// name is stored as the link's uri.
							if (dest instanceof PdfString) {
								String key = dest.toString();
								Integer ref = destinations.get(key);
								if (ref != null) {
									addLink(pageLinks, pagesLookup.get(ref), key, linkAnnot);
								}
							}
							continue;
						}

						int destPage = -1;
						// Scans every element of the destination array, and the last page
						// reference found wins. An array with no known page is skipped.
						for (PdfObject obj : ((PdfArray) dest).getElements()) {
							if (obj instanceof PRIndirectReference) {
								PRIndirectReference ref = (PRIndirectReference) obj;
								PdfDictionary pageObj = (PdfDictionary) pdfReader.getPdfObject(ref.getNumber());
								if (pageObj != null && pageObj.isPage() && ref != null) {
									Integer pageInd = pagesLookup.get(ref.getNumber());
									if (pageInd != null) {
										destPage = pageInd;
									}
								}
							}
						}
						if (destPage == -1) {
							continue;
						}
						addLink(pageLinks, destPage, null, linkAnnot);
						continue;
					} else {
						// URI actions become links with page -1 and the URI text. Other action
						// types are ignored.
						if (actionType.toString().equals("/URI")) {
							uri = action.getDirectObject(PdfName.URI);
							if (uri != null) {
								uriStr = uri.toString();
								addLink(pageLinks, -1, uriStr, linkAnnot);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			XLog.error("readPdf(" + pdfPath + ")", ex);
			return null;
		} finally {
			if (pdfReader != null) {
				pdfReader.close();
			}
		}

		return pageLinks;
	}

}
