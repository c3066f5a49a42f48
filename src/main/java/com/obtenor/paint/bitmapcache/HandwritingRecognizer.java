/*
 * Recognizes handwritten characters on note pages and searches the results for text. recognize
 * renders a page, splits it into character images with the native ChAi.split, and classifies each
 * image with a static Classifier under a shared lock, giving candidates and a box per character.
 * loadHandwritingInfos and indexAllNotes store these results as JSON index files beside each page
 * and rebuild a file when the page is newer than it, and matchText finds a query among consecutive
 * characters on one line. All state is static: the pause flag and the panel's touch, busy and
 * animation state hold recognition back, and a main-looper handler closes the classifier two
 * minutes after the last pass.
 */
package com.obtenor.paint.bitmapcache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.obtenor.paint.ChAi;
import com.obtenor.paint.DocumentInfo;
import com.obtenor.paint.NotePage;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.HandwritingInfos;
import com.obtenor.paint.gson.HandwritingResult;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.SingleCharResult;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

import ai.handwriting.recognition.classifier.Classifier;

public class HandwritingRecognizer {
    private static List<String> chars = new ArrayList<>();
    /**
     * Set by pause and cleared by resume; while it is set, recognize sleeps in one-second steps.
     */
    private static boolean paused = false;
    /**
     * Makes a second indexAllNotes call return early while a scan is running; it is reset in that
     * method's finally block.
     */
    private static boolean scanning = false;
    /**
     * Marker file created after an indexAllNotes pass; hasIndex only checks whether it exists.
     */
    private static String indexPath = PanelManager.NOTE_DIR+"/hw_index";
    /**
     * Stored by init; loadHandwritingInfos and indexAllNotes use it for recognition and for
     * preferences.
     */
    private static Activity activity = null;
    /**
     * A delayed message 0 on this handler closes the classifier; recognize removes the message
     * when it starts and posts it again when it ends.
     */
    private static RecognizerHandler handler = new RecognizerHandler();
    /**
     * Monitor for every creation, use and closing of the classifier inside recognize and the
     * handler.
     */
    private static Boolean lock = true;

    /**
     * Lets loadHandwritingInfos report an asynchronous recognition; the listener is called from
     * the worker thread with the new results.
     */
    public static class RecognizeRequest {
        public interface OnResultListener{
            void onResult(RecognizeRequest request, HandwritingInfos infos);
        }
        public boolean finished = false;
        public OnResultListener listener = null;
    }

    /**
     * One occurrence found by matchText: the query text and the union of its character boxes.
     */
    public static class Match {
        public String text;
        public Rect bounds;
    }

    public static boolean hasIndex() {
        File indexFile = new File(indexPath);
        return indexFile.exists();
    }

    private static class RecognizerHandler extends Handler {
        RecognizerHandler() { super(Looper.getMainLooper()); } // the class may first be used off the UI thread (a search)
        @Override
        public void handleMessage(Message msg) {
            // Closing under the lock waits for any recognizeImage call in progress to finish.
            synchronized (lock) {
                if(classifier==null)
                    return;
                closeClassifier();
            }
        }
    }

    /**
     * Walks the results in order and advances index through the query whenever a candidate equals
     * the expected character with a likelihood above -85 (one specific character passes at any
     * likelihood). text must be non-empty, since chars.get(0) is read for the first result. When
     * isProp is false the first full match is returned; otherwise every match is collected.
     */
    public static List<Match> matchText(HandwritingInfos infos, String text, boolean isProp) {
        List<Match> matches = new ArrayList<>();
        char[] textChars = text.toCharArray();
        List<String> chars = new ArrayList<>();
        for(int i=0; i<textChars.length; i++){
            chars.add(String.valueOf(textChars[i]));
        }
        Rect last = new Rect();
        List<HandwritingResult> results = infos.getResults();
        Rect match = new Rect();
        int index = 0;
        for(int h=0; h<results.size(); h++){
            HandwritingResult result = results.get(h);

            // The line and gap checks apply only after a previous character has matched.
            if(!last.isEmpty()){
                // For example, with a last box of bottom 100 and height 40, a box with bottom 125
                // differs by 25, which is more than 20, so it counts as a new line and resets the
                // partial match.
                int cmin = last.height()/2;
                int dv = Math.abs(last.bottom - result.location.bottom) ;
                if(dv > cmin ){
                    XLog.dbg("不在同一行: "+last+", "+result.location);
                    last.setEmpty();
                    match.setEmpty();
                    index = 0;
                }
                int distance = result.location.left - last.right;
                // For example, with a last box 20 wide, a gap over 60 pixels resets the partial
                // match, except when index+1 equals h.
                if(distance > last.width()*3 && index+1 != h){
                    XLog.dbg("distance: "+distance+",  "+last.width());
                    XLog.dbg("离得远: "+last+", "+result.location);
                    last.setEmpty();
                    match.setEmpty();
                    index = 0;
                }
            }

            // The first matching candidate advances index, and later candidates in the same result
            // are then tested against the next query character, so one box can consume several
            // characters.
            for(SingleCharResult singleCharResult : result.results){
                if(singleCharResult.getValue().equals(chars.get(index)) && ( singleCharResult.getLikely() > -85 || singleCharResult.getValue().equals("\u70ab") )){
                    Rect charRect = result.location.toRect();
                    // On the last character, the union of all matched boxes is copied into the
                    // Match, so the reset below does not change it.
                    if(index == chars.size()-1) { //MATCH
                        XLog.dbg("BINGO: "+singleCharResult);
                        match.union(charRect);
                        Match m = new Match();
                        m.text = text;
                        m.bounds = new Rect(match);
                        matches.add(m);
                        if(!isProp){
                            return matches;
                        }
                        match.setEmpty();
                        last.setEmpty();
                        index = 0;
                        break;
                    } else {
                        last.set(charRect);
                        match.union(charRect);
                        index++;
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Uses the default split height chosen by the overload below.
     */
    public static HandwritingInfos recognize(PanelManager panel, Activity activity, NoteInfo noteInfo, NotePage notePage) {
        return recognize(panel, activity, noteInfo, notePage, -1);
    }

    /**
     * Returns empty infos when Utils.isZh is false, the page is null or no bitmap can be rendered;
     * otherwise the result holds the bitmap size and one HandwritingResult for each piece that
     * yields candidates. It sleeps in a loop while paused or while the panel is touched, busy or
     * animating.
     */
    public static HandwritingInfos recognize(PanelManager panel, Activity activity, NoteInfo noteInfo, NotePage notePage, int splitSize) {
        HandwritingInfos handwritingInfos = new HandwritingInfos();
        if(!Utils.isZh(activity)) return handwritingInfos;

        if(notePage == null)
            return handwritingInfos;

        PanelManager.MoveShape moveShape = new PanelManager.MoveShape();
        // getPureBitmap fills moveShape with the scale and offset used for the render; the loop
        // below maps boxes back with them.
        Bitmap contentBitmap = panel.getPureBitmap(noteInfo,notePage, moveShape);
        if(contentBitmap == null || contentBitmap.isRecycled())
            return handwritingInfos;

        handwritingInfos.setDate(Utils.currentTime());
        boolean isFixed;
        // Only pages that are not fixed get the offset and scale correction; with no note info at
        // all, the page counts as fixed.
        if(notePage.getNoteInfo()!=null) {
            com.obtenor.paint.gson.PageInfo pageInfo = notePage.getPageInfoCopy();
            isFixed = pageInfo.limited;
        }else {
            if(noteInfo != null)
                isFixed = PanelManager.isFixedPageMode(noteInfo);
            else
                isFixed = true;
        }

        handwritingInfos.setHeight(contentBitmap.getHeight());
        handwritingInfos.setWidth(contentBitmap.getWidth());
        Mat mat = new Mat();
        org.opencv.android.Utils.bitmapToMat(contentBitmap, mat);
        // Split height is the caller's value when positive; otherwise it is 500 on CPU and 1500 on
        // other devices.
        int splitHeight = splitSize <= 0 ? (getDevice()==Classifier.Device.CPU ? 500 : 1500) : splitSize;
        // The native result is a flat array of five longs per piece, a Mat address followed by
        // left, top, right and bottom; for example, 15 entries give 3 pieces.
        long[] results = ChAi.split(mat.getNativeObjAddr(), splitHeight);
        int chars = results.length/5;
        XLog.dbg("chars : "+chars);

        List<HandwritingResult> handwritingResultList = new ArrayList<>();
        // Cancels any pending classifier close, so the model stays loaded during this pass.
        handler.removeMessages(0);
        long now = Utils.currentTime();
        for(int i=0; i<chars; i++){
            int c = i*5;
            long mp = results[c];
            Mat m = new Mat(mp);
            Rect rect = new Rect();
            rect.left = (int)results[c+1];
            rect.top = (int)results[c+2];
            rect.right = (int)results[c+3];
            rect.bottom = (int)results[c+4];

            //长图偏移还原
            if(!isFixed && (!Utils.isFloatEqual(1,moveShape.scale) || moveShape.rect.left < 0 || moveShape.rect.top<0)){
                // Boxes are moved by a negative offset and then scaled; for example, an offset
                // left of -200 turns left 250 into 50 before scaling.
                if(moveShape.rect.left < 0){
                    rect.left += moveShape.rect.left;
                    rect.right += moveShape.rect.left;
                }
                if(moveShape.rect.top < 0){
                    rect.top += moveShape.rect.top;
                    rect.bottom += moveShape.rect.top;
                }
                if(!Utils.isFloatEqual(1,moveShape.scale)){
                    Rect sr = Utils.scaleRect(rect,moveShape.scale);
                    rect.set(sr);
                }
            }

            if(m.width() > 0 && m.height() > 0){
                // Each piece's Mat is copied into an ARGB_4444 bitmap and released right after.
                Bitmap dst = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_4444);
                org.opencv.android.Utils.matToBitmap(m,dst);
                m.release();
                Bitmap out = null;
                // Pieces larger than 300 px on a side are scaled to fit 300; for example, 600x400
                // uses s=0.5 and gives 300x200.
                if(dst.getWidth() > 300 || dst.getHeight() > 300){
                    float s = 300.f/Math.max(dst.getWidth(), dst.getHeight());
                    out = BitmapUtils.scaleBitmap(dst, s, s);
                    dst.recycle();
                } else {
                    out = dst;
                }
                if(Looper.myLooper()==null)Looper.prepare();
                // Sleeps 3 s per check while the panel is touched and 1 s otherwise, and ignores
                // interrupts.
                while (paused || panel.isTouching() || panel.isBusy() || panel.isInMoveAnimation()) {
                    try {
                        Thread.sleep(panel.isTouching() ? 3000 : 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                synchronized (lock) {
                    Utils.currentTime();
                    // Created when missing, which happens on first use, after the delayed close,
                    // or after a failed re-creation.
                    if(classifier == null){
                        createClassifier(activity, getModel(), getDevice(), getNumThreads());
                    }
                    if(classifier!=null) {
                        long startTime = SystemClock.uptimeMillis();
                        try {
                            final List<Classifier.Recognition> results1 = classifier.recognizeImage(out, 0);
                            long endTime = SystemClock.uptimeMillis();
                            if(results1.size() > 0){
                                HandwritingResult handwritingResult = new HandwritingResult();
                                // Each recognition becomes a candidate with its confidence as
                                // likelihood, and every candidate shares the piece's box.
                                for( Classifier.Recognition r : results1 ) {
                                    SingleCharResult result1 = new SingleCharResult();
                                    result1.setLikely(r.getConfidence());
                                    result1.setValue(r.getTitle());
                                    handwritingResult.results.add(result1);
                                    handwritingResult.location.set(rect);
                                }
                                handwritingResultList.add(handwritingResult);
                            }
                        } catch (Exception e) {
                            XLog.error("regognize", e);
                            String message = e.getMessage();
                            // A GPU kernel error moves the static device to CPU for this and all
                            // later classifiers and rebuilds the classifier; the failed piece gets
                            // no result.
                            if(message != null && message.contains("clEnqueueNDRangeKernel")){
                                device = Classifier.Device.CPU;
                                createClassifier(activity, getModel(), getDevice(), getNumThreads());
                            }
                        }
                    }
                }

                // out is recycled whether or not classification succeeded.
                out.recycle();
            }
        }
        // Closes the classifier two minutes after this pass unless another pass removes the
        // message first.
        handler.sendEmptyMessageDelayed(0,2*60*1000);

        handwritingInfos.setResults(handwritingResultList);
        XLog.dbg("spend: "+(Utils.currentTime()-now));

        return handwritingInfos;
    }

    /**
     * Returns the stored index of the page, or recognizes the page when the index is missing or older than the page:
     * synchronously when {@code sync} is set, otherwise in a new thread reporting to the request's listener.
     */
    public static HandwritingInfos loadHandwritingInfos(PanelManager panel, NoteInfo noteInfo, NotePage notePage, boolean sync, RecognizeRequest request) {
        // Loads the page content if needed, and a page with no materials returns empty infos
        // without touching the index.
        HandwritingInfos handwritingInfos = new HandwritingInfos();
        String hwIndexPath;
        boolean upToDate;
        try {
            if(!notePage.isContentLoaded()) {
                notePage.loadContent(notePage.getFilePath());
            }
            if(notePage.getMaterials().isEmpty())
                return handwritingInfos;
            hwIndexPath = getIndexPath(notePage);
            File hwIndex = new File(hwIndexPath);
            // The page date, or the file's modification time when the date is 0, is compared with
            // the index file's modification time.
            long time = notePage.getPageInfo().date;
            if(time==0)
                time = new File(notePage.getFilePath()).lastModified();
            upToDate = hwIndex.exists() && hwIndex.lastModified() >= time;
            // In async mode a stale index is still read, so the caller gets the old results at
            // once while new ones are computed.
            if(hwIndex.exists() && (!sync || upToDate)) {
                handwritingInfos = Utils.stringToGson(Utils.readFromFile(hwIndexPath), HandwritingInfos.class);
                if(handwritingInfos == null)
                    handwritingInfos = new HandwritingInfos();
            }
        } catch (IOException e) {
            XLog.error("get hadwriting index", e);
            return handwritingInfos;
        }
        if(upToDate)
            return handwritingInfos;
        try {
            if(sync) {
                // Sync mode recognizes on the calling thread and overwrites the index before
                // returning.
                HandwritingInfos recognized = recognize(panel, activity, noteInfo, notePage);
                Utils.writeToFile(hwIndexPath, Utils.gsonToString(recognized));
                return recognized;
            }
            if(request != null) {
                // The listener is called before the index is written; with a null request a stale
                // index is returned and nothing is recomputed.
                Utils.runInNewThread(ignored -> {
                    HandwritingInfos recognized = recognize(panel, activity, noteInfo, notePage);
                    if(request != null)
                        request.listener.onResult(request, recognized);
                    Utils.writeToFile(hwIndexPath, Utils.gsonToString(recognized));
                });
            }
            return handwritingInfos;
        } catch (IOException e) {
            XLog.error("get hadwriting index", e);
        }
        return handwritingInfos;
    }

    //---------------------------------------------------------
    // AI
    private static Classifier.Device device = Classifier.Device.GPU ;

    private static Classifier.Device getDevice() {
        return device;
    }

    /**
     * Shared model, used under lock in recognize; it is null before first use and after
     * closeClassifier.
     */
    private static Classifier classifier;

    private static Classifier.Model getModel() {
        return Classifier.Model.FLOAT;
    }

    private static int getNumThreads() {
        return 1;
    }

    private static String getIndexPath(NotePage notePage) {
        return notePage.getResPath()+"/hw.ix";
    }

    /**
     * Stores the activity that loadHandwritingInfos and indexAllNotes use, since they take no
     * activity themselves, and initializes the native splitter and Classifier.
     */
    public static void init(Activity activity) {
        XLog.dbg("chai: "+ChAi.init());
        HandwritingRecognizer.activity = activity;
        Classifier.init(activity);
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Replaces any existing classifier. A GPU request with a quantized model is refused and leaves
     * classifier null. An IOException on GPU is retried on CPU, and if that retry fails too,
     * classifier stays null. recognize calls this while holding lock.
     */
    private static void createClassifier(Activity activity, Classifier.Model model, Classifier.Device device, int numThreads) {
        if (classifier != null) {
            XLog.error("Closing classifier.");
            classifier.close();
            classifier = null;
        }
        if (device == Classifier.Device.GPU
                && model == Classifier.Model.QUANTIZED) {
            XLog.error("Not creating classifier: GPU doesn't support quantized models.");
            return;
        }
        try {
            XLog.dbg("Creating classifier (model=%s, device=%s, numThreads=%d)", model, device, numThreads);
            classifier = Classifier.create(activity, model, device, numThreads);
        } catch (IOException e) {
            if(device==Classifier.Device.GPU) {
                try {
                    classifier = Classifier.create(activity, model, Classifier.Device.CPU, numThreads);
                }catch (Exception ex){

                }
            }
            XLog.error("Failed to create classifier.", e);
        }
    }

    /**
     * Releases the model; the next recognize call creates it again.
     */
    public static void closeClassifier(){
        if(classifier!=null){
            classifier.close();
            classifier = null;
        }
    }

    public static void resume() {
        paused = false;
    }

    /**
     * Recognizes each page of every note file whose index is missing or older than the page, and
     * writes its index; a file that fails to open or index is logged and skipped. Before each
     * recognition, the "ai" preferences record the note and position, and the note path is cleared
     * afterwards. A page whose attempts keep not finishing therefore ends up with an empty index
     * instead of being retried forever. The marker file is created at the end.
     */
    public static void indexAllNotes(PanelManager panelManager) {
        if(!Utils.isZh(panelManager.getContext())) return;

        List<File> allFiles = NoteFileUtils.listNoteFiles(new File(PanelManager.NOTE_FILE_DIR));
        int allNoteFile = allFiles.size();
        XLog.dbg("all files: "+(allNoteFile));
        if(scanning) return;
        scanning = true;
        try {
            int noteIndex = 1;
            for (File noteFile : allFiles) {
                if(!PanelManager.isNoteFile(noteFile))
                    continue;

                // Counts note files starting at 2 for the first one; together with the file path,
                // it identifies the recorded unfinished attempt.
                noteIndex++;
                try {
                    DocumentInfo documentInfo = NoteFileUtils.openNoteFile(panelManager, noteFile.getAbsolutePath(),false);
                    if(documentInfo==null)
                        continue;

                    // Only the pages are needed here, so the PDF renderer is closed at once.
                    PdfRenderer pdfRenderer = documentInfo.renderer;
                    if(pdfRenderer !=null)
                        pdfRenderer.close();

                    List<NotePage> notePageList = documentInfo.pages;
                    boolean firstNote = true;
                    for (NotePage notePage : notePageList) {
                        String hwIndexPath = getIndexPath(notePage);
                        File hwIndex = new File(hwIndexPath);
                        if(!notePage.isInfoLoaded())
                            notePage.loadInfo();
                        long time = notePage.getPageInfo().date;
                        if(time==0)
                            time = new File(notePage.getFilePath()).lastModified();

                        if(!hwIndex.exists() || hwIndex.lastModified() < time){
                            if(!notePage.isContentLoaded()) {
                                notePage.loadContent(notePage.getFilePath());
                            }
                            List<?> materialList = notePage.getMaterials();
                            if(materialList.isEmpty())
                                continue;
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("ai",Context.MODE_PRIVATE);
                            int count = 0;
                            // only the first page to index is checked against the last unfinished attempt
                            if(firstNote) {
                                XLog.dbg("index: %d / %d : "+(hwIndex.exists())+", "+PanelManager.removeNoteDir(hwIndex.getAbsolutePath())+", "+time, noteIndex, allNoteFile);
                                String noteInfoPath = sharedPreferences.getString("note", "");
                                int oldIndex = sharedPreferences.getInt("index", -1);
                                long dateTime = sharedPreferences.getLong("time",-1);
                                count = sharedPreferences.getInt("try",0);
                                File oldNoteFIle = new File(noteInfoPath);
                                File docPathFile = new File(documentInfo.filePath);
                                // When the document and position match the recorded unfinished
                                // attempt, the try count rises by one up to 4. A stored count of 4
                                // instead writes an empty index and skips the page.
                                if(oldNoteFIle.getAbsolutePath().equals(docPathFile.getAbsolutePath()) && oldIndex == noteIndex) {
                                    if(count<4)
                                        count++;
                                    else {
                                        Utils.writeToFile(hwIndexPath,Utils.gsonToString(new HandwritingInfos()));
                                        firstNote = false;
                                        continue;
                                    }
                                }
                                firstNote = false;
                            }
                            // Written before recognition, and only the note path is cleared after
                            // it, so a run that stops inside recognize leaves the record for the
                            // next scan.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("note", documentInfo.filePath);
                            editor.putInt("index", noteIndex);
                            editor.putLong("time", Utils.currentTime());
                            editor.putInt("try", count);
                            editor.commit();

                            HandwritingInfos handwritingInfos = recognize(panelManager, activity, documentInfo.noteInfo ,notePage);
                            Utils.writeToFile(hwIndexPath,Utils.gsonToString(handwritingInfos));
                            editor.putString("note", "");
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    XLog.error("ERROR",e);
                }
            }
        }finally {
            // Reset even when the loop throws, so a later call can scan again.
            scanning = false;
        }
        // Creation failures of the marker file are ignored.
        File indexFile = new File(indexPath);
        if(!indexFile.exists()){
            try {
                indexFile.createNewFile();
            } catch (IOException xe) {
            }
        }
    }
}
