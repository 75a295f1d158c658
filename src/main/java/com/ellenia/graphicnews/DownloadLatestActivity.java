/*
 * Fetches the list of latest newspaper issues from a REST endpoint, records the issues the local
 * database does not yet mark as downloaded, and hands the database's issue list to an
 * IntentService that downloads them two at a time. The service reports per-file progress through
 * LocalBroadcastManager. The activity's receiver writes that progress into the PdfFile items
 * behind its list adapter and redraws the visible rows. A finished file is moved from the download
 * folder into the main folder, older files of the same paper go to an archive kept at 14 files,
 * the issue is marked downloaded and a PNG thumbnail is stored. The static notifyUser flag is
 * shared between the activity and the service and decides whether a completion notification is
 * shown.
 */
package com.ellenia.graphicnews;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellenia.api.ApiConstants;
import com.ellenia.api.RestCallHandler;
import com.ellenia.api.RestfulAsync;
import com.ellenia.api.ResultSet;
import com.ellenia.api.Row;
import com.ellenia.api.RowSet;
import com.ellenia.api.Session;
import com.ellenia.db.DatabaseHandler;
import com.ellenia.model.NewsPaper;
import com.radaee.pdf.Document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;

public class DownloadLatestActivity extends ActionBarActivity {
    /**
     * Extra key read by the service's cancel receiver; its value is compared with a task's file
     * name, not with a database id.
     */
    public static final String ID = "id";
    public String name = "";
    /**
     * Rebuilt by CallHandler on each server reply with one NewsPaper per returned row; rows for
     * issues already downloaded are added as empty objects, so the size counts every row.
     */
    protected ArrayList<NewsPaper> newspapers;
    private String newReleaseUrl = ApiConstants.getNewReleaseUrl;
    private RestfulAsync call;
    private ArrayAdapter<PdfFile> mAdapter;
    private ListView mListView;
    /**
     * Read together with CallHandler.forceGet to decide whether a server reply starts the download
     * service.
     */
    private boolean download=true;
    /**
     * Backs the adapter built in downloadNewsPapers and is parceled into the saved state so it
     * survives recreation.
     */
    private PdfFile[] files;
    /**
     * Lets unregisterReceiver run only after a registration, so onDestroy and repeated
     * registerReceiver calls don't unregister twice.
     */
    private boolean mReceiversRegistered;
    private SharedPreferences settings;
    /**
     * Static so the nested service, in the same process, can read and write it: a task sets it
     * when it starts fetching a file, a failing task clears it, and getLatestRelease resets it.
     */
    private static boolean notifyUser=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_latest);
        mListView=(ListView)findViewById(R.id.list);
        // getParcelableArray returns Parcelable[], so Arrays.copyOf with PdfFile[].class is needed
        // to get a typed array; the list shown is still rebuilt from the database by
        // showNewsPapers.
        if(savedInstanceState!=null){
            Parcelable[] saved=savedInstanceState.getParcelableArray("list");
            files=saved==null?null:Arrays.copyOf(saved,saved.length,PdfFile[].class);
            showNewsPapers(this);
        }else{

            // First start without a forced download, so if the session's daily update is already
            // done the server is skipped and the stored issues are downloaded.
            getLatestRelease(false,true);
        }
        // Registered on every creation and removed in onDestroy, so progress broadcasts reach only
        // a live activity.
        registerReceiver();
    }
    /**
     * One-argument form used by the refresh menu item.
     */
    private void getLatestRelease(boolean forceDownload){
        getLatestRelease(forceDownload,false);
    }
    /**
     * gets Latest newspapers from the server
     */
    private void getLatestRelease(boolean forceDownload, boolean update) {
        // CallHandler keeps forceDownload so the reply can start downloads even when the download
        // field is false.
        call = new RestfulAsync(this, true);
        call.addCallHandler(new CallHandler(this,forceDownload));
        call.setURL(newReleaseUrl);
        call.showProgressDialog(true, "checking for latest news papers");
        call.usePost(true);
        {
            String apiKey = Session.getInstance(this).getAuthKey();
            String email = Session.getInstance(this).getEmail();
            call.addProperty("apiKey", apiKey);
            call.addProperty("Email", email);
            // When today's update is recorded and no refresh was forced, no request is sent and
            // downloadNewsPapers works from the database; otherwise the request runs and
            // CallHandler.onCallReturned continues on reply.
            if(Session.getInstance(this).isDailyUpdateDone() && !forceDownload){
                downloadNewsPapers(getApplicationContext());
            }else {
                call.execute();
            }
            // Reset before the service's tasks run, so only tasks of this round set the flag that
            // triggers the completion notification.
            notifyUser=false;
            settings= PreferenceManager.getDefaultSharedPreferences(this);
        }
    }

    /**
     * Holds a direct reference to the activity and writes its fields (call, newspapers) from the
     * callbacks.
     */
    private static class CallHandler implements RestCallHandler, Serializable {
        private DownloadLatestActivity activity;
        private boolean forceGet;

        public CallHandler(DownloadLatestActivity activity,boolean forceGet) {
            this.activity = activity;
            this.forceGet=forceGet;
        }

        @Override
        public void onError(Object object, com.ellenia.api.Error error) {
            // Drops the finished call and shows the server's message, falling back to a generic
            // text when the message is null or empty.
            activity.call = null;
            String errorText = error.getMessage();
            if (errorText == null || "".equals(errorText)) {
                errorText = "Unknown Error Occurred";
            }
            Utils.showAlert(activity, errorText, "");
        }

        @Override
        public void onCallReturned(Object holder, ResultSet result) {
            // Builds NewsPaper objects from the "data" row set and stores the ones not yet
            // downloaded in the database before deciding whether to download.
            activity.call = null;

            RowSet rset = result.get("data");
            Row[] rows = rset.getAllRows();
            DatabaseHandler db = new DatabaseHandler(activity);
            activity.newspapers=new ArrayList<>();
            for (Row r : rows) {
                NewsPaper n=new NewsPaper();
                activity.newspapers.add(n);
                // Only rows whose Name and IssueDate the database does not mark as downloaded are
                // filled and stored; the others remain empty objects in the list.
                if(!db.isIssueDownloaded(r.get("Name",""), r.get("IssueDate"))) {
                    n.setId(r.get("id"));
                    String name=r.get("Name","");
                    n.setName(name);
                    String date=r.get("IssueDate");
                    n.setIssuesDate(date);
                    //get the download url
                    String downloadURL=r.get("Paths");
                    n.setDownloadUrl(downloadURL);
                    String type=r.get("Name");
                    n.setType(type);
                    String noofpages=r.get("Pages");
                    // A missing or empty Pages value becomes "0" so parseInt gets a number; any
                    // other non-numeric text makes parseInt throw NumberFormatException.
                    if(noofpages==null || "".equals(noofpages)){
                        noofpages="0";
                    }
                    n.setNumberOfPages(Integer.parseInt(noofpages));

                    // File name is name, underscore, issue date and ".pdf"; for name "Herald" and
                    // IssueDate "X" it is "Herald_X.pdf". copyFile later splits on the underscore
                    // to find older issues of the same paper.
                    if(!"".equals(n.getName())) {
                        String paperName = n.getName() + "_" + n.getIssuesDate() + ".pdf";
                        n.setFileName(paperName);
                    }
                    // The entry stored under this paper name is deleted before the new issue is
                    // added, so the newest issue replaces it.
                    db.deleteNewsPaper(n.getName());
                    db.addDownloadNews(n);

                }
            }


            // Records the daily update as done; getLatestRelease checks this to skip the server
            // next time unless a refresh is forced.
            Session.getInstance(activity).saveLatestUpdate();

            Log.i("Download", "newspaper size is " + activity.newspapers.size()+", download is "+activity.download);
            // Since every row adds an entry, any non-empty reply passes the size check;
            // downloadNewsPapers then reads its own list from the database.
            if(activity.newspapers.size()>0 && (activity.download || this.forceGet)){
                //start download
                activity.downloadNewsPapers(activity);
            }

        }


    }




    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // files can be null when no list has been built yet; onCreate handles a null array on
        // restore.
        state.putParcelableArray("list", files);
    }

    /**
     * Rebuilds the list from the database without starting the service, filling a local array; the
     * files field keeps what onCreate restored.
     */
    private void showNewsPapers(Context context) {
        DatabaseHandler db = new DatabaseHandler(context);
        List<NewsPaper> newsPapers = db.getAllLatestNews();
        PdfFile[] files = new PdfFile[newsPapers.size()];
        // ArrayAdapter wraps the given array as a list, so entries assigned after the adapter is
        // set are the ones it shows.
        mListView.setAdapter(mAdapter=new ArrayAdapter<PdfFile>(this, R.layout.list, R.id.textView, files){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                updateRow(getItem(position), v);
                return v;
            }
        });
        if (newsPapers.size() > 0) {
            for (int index = 0; index < files.length; index++) {
                NewsPaper np = newsPapers.get(index);

                files[index] = new PdfFile(np.getDownloadUrl(), np.getFileName());
                files[index].setDownloaded(np.isDownloaded());
            }
        }
    }

    private void downloadNewsPapers(Context context) {
        // Same list building as showNewsPapers, but kept in the files field and passed to the
        // service; each entry's index here becomes the task position the service reports back,
        // which is how progress maps to rows.
        DatabaseHandler db = new DatabaseHandler(context);
        List<NewsPaper> newsPapers = db.getAllLatestNews();
        files = new PdfFile[newsPapers.size()];
        mListView.setAdapter(mAdapter=new ArrayAdapter<PdfFile>(this, R.layout.list, R.id.textView, files){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                updateRow(getItem(position), v);
                return v;
            }
        });
        // With no issues in the database no service is started.
        if (newsPapers.size() > 0) {
            for (int index = 0; index < files.length; index++) {
                NewsPaper np = newsPapers.get(index);

                files[index] = new PdfFile(np.getDownloadUrl(), np.getFileName());
                Log.i("DLA", "is downloaded? " + np.isDownloaded());
                files[index].setDownloaded(np.isDownloaded());
            }
            Intent intent=new Intent(context,DownloadingService.class);
            // The service gets parcel copies of these objects, so its progress changes reach this
            // list only through broadcasts.
            intent.putParcelableArrayListExtra("files", new ArrayList<PdfFile>(Arrays.asList(files)));
            //start the service
            context.startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }



    private void registerReceiver(){
        // Unregisters first so a second call never registers the same receiver twice.
        unregisterReceiver();
        IntentFilter intentToReceiveFilter= new IntentFilter();
        intentToReceiveFilter.addAction(DownloadingService.PROGRESS_UPDATE_ACTION);
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mDownloadingProgressReceiver, intentToReceiveFilter);
        mReceiversRegistered=true;
    }
    private void unregisterReceiver(){
        if(mReceiversRegistered){
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(mDownloadingProgressReceiver);
            mReceiversRegistered=false;
        }

    }


    /**
     * onHandleIntent runs on the IntentService worker thread while the download tasks run on a
     * two-thread pool; progress leaves the service only as local broadcasts.
     */
    public static class DownloadingService extends IntentService{
        public static String PROGRESS_UPDATE_ACTION=DownloadingService.class.getName()+".progress_update";
        private static final String ACTION_CANCEL_DOWNLOAD = DownloadingService.class.getName()+ "action_cancel_download";
        /**
         * Set by the first handled intent and not cleared in this class, so a later intent to the
         * same instance only triggers a progress broadcast and no new downloads.
         */
        private boolean mIsAlreadyRunning;
        /**
         * Two downloads run at once; the completion service hands back finished tasks in the order
         * they complete.
         */
        private ExecutorService mExec = Executors.newFixedThreadPool(2);
        private CompletionService<PdfFile> mEcs = new ExecutorCompletionService<PdfFile>(mExec);
        private LocalBroadcastManager mBroadcastManager;
        private List<DownloadTask> mTasks;
        private boolean mReceiversRegistered;
        private long mLastUpdate = 0;
        /**
         * Minimum gap in milliseconds between non-forced progress broadcasts.
         */
        private static final long INTERVAL_BROADCAST = 800;

        public DownloadingService(){
            super("DownloadingService");
            mTasks = new ArrayList<DownloadTask>();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            mBroadcastManager = LocalBroadcastManager.getInstance(this);
            registerReceiver();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread before the intent is queued; while a batch is running it
            // re-sends every task's progress at once so a recreated activity can catch up.
            if(mIsAlreadyRunning){
                publishCurrentProgressOneShot(true);
            }
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if(!mIsAlreadyRunning) {
                mIsAlreadyRunning = true;
                ArrayList<PdfFile> pdfFiles = intent.getParcelableArrayListExtra("files");
                // Tasks are kept in mTasks so the publishing methods and the cancel receiver can
                // reach them; the index matches the activity's array position.
                Collection<DownloadTask> tasks = mTasks;
                int index = 0;
                for (PdfFile pdfFile : pdfFiles) {
                    DownloadTask task = new DownloadTask(index++, pdfFile);
                    tasks.add(task);
                }
                for (DownloadTask t : tasks) {
                    mEcs.submit(t);
                }
                int n = tasks.size();
                // Waits for each of the n tasks; a task's exception arrives as ExecutionException
                // and is only printed, so one failure does not stop the wait for the rest.
                for (int i = 0; i < n; i++) {
                    try {
                        mEcs.take().get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                // A final forced broadcast makes sure the last progress values reach the activity
                // despite throttling.
                publishCurrentProgressOneShot(true);
                mExec.shutdown();
                // The flag holds the last write among tasks: set when one starts fetching, cleared
                // when one fails; tasks that skip an existing file leave it unchanged.
                if(notifyUser) {
                    Utils.notifyUser(getApplicationContext(), "New downloads completed", HomeActivity.class);
                    Intent in = new Intent(this, HomeActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                }
            }
        }


        class NoResultType {
        }

        /**
         * Canonical paths resolve ".." and links before comparing; the trailing separator keeps
         * "/data/dl" from matching "/data/dlx/a.pdf".
         */
        private static boolean isWithinDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Runs only when the downloaded file exists in the download folder; it archives the
         * paper's older files, then moves the new file into the main folder.
         */
        private void copyFile(PdfFile pdfFile) {
            String source = Utils.getDownloadPath(pdfFile.getName());
            File f = new File(source);
            if (f.exists()) {
                String path = Utils.getFullPath("");
                File p = new File(path);
                try {
                    // "Herald_X.pdf" gives the prefix "Herald", which is passed to
                    // Utils.getFilesWithName to find earlier issues of the same paper.
                    String[] archives = Utils.getFilesWithName(pdfFile.getName().split("_")[0]);
                    File arch = new File(Utils.getArchivePath(""));
                    if (!arch.exists()) {
                        if (arch.mkdir()) {
                        }
                    }
                    for (String file : archives) {
                        Log.i("CopyFile", "file: " + Utils.getFullPath(file));
                        File archiveFile = new File(Utils.getFullPath(file));
                        if (archiveFile.exists()) {
                            //store the old file to archive

                            Log.i("CopyFile", "moving file to " + arch.getPath());
                            try {
                                // The true argument creates the archive directory if needed; when
                                // the archive already holds a file of that name,
                                // FileExistsException leads to deleting the current file instead.
                                FileUtils.moveFileToDirectory(archiveFile, arch, true);
                            } catch (FileExistsException e) {
                                if (archiveFile.exists()) {
                                    FileUtils.forceDelete(archiveFile);
                                }
                            }
                        }
                    }

                    //now move the file to new path
                    FileUtils.copyFileToDirectory(f, p);
                    //now delete the original file
                    FileUtils.forceDelete(f);
                    //keep the archive small: drop the oldest files while there are more than 14
                    File[] archFiles = arch.listFiles();
                    // Each pass deletes the file with the earliest modification time and lists the
                    // directory again; with 16 files two passes run and 14 remain.
                    while (archFiles.length > 14) {
                        File earliestFile = null;
                        Date earliestDate = null;
                        for (File file : archFiles) {
                            Date d = new Date(file.lastModified());
                            if (earliestDate == null) {
                                earliestDate = d;
                                earliestFile = file;
                            } else {
                                if (d.before(earliestDate)) {
                                    earliestFile = file;
                                    earliestDate = d;
                                }
                            }
                        }
                        FileUtils.forceDelete(earliestFile);
                        archFiles = arch.listFiles();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void publishCurrentProgressOneShot(boolean force) {
            // Throttles to one broadcast per 800 ms unless forced: with mLastUpdate at 1000, a
            // call at 1500 is skipped and one at 1900 is sent.
            if(force || (System.currentTimeMillis() - mLastUpdate) > INTERVAL_BROADCAST) {
                mLastUpdate = System.currentTimeMillis();
                List<DownloadTask> tasks = mTasks;
                // Parallel arrays hold a snapshot of every task, index i giving task i's position
                // and progress.
                int[] positions = new int[tasks.size()];
                int[] progresses = new int[tasks.size()];
                for (int i = 0; i < tasks.size(); i++) {
                    DownloadTask t = tasks.get(i);
                    positions[i] = t.mPosition;
                    progresses[i] = t.mProgress;
                }
                publishProgress(positions, progresses);
            }
        }
        private void publishCurrentProgressOneShot() {
            publishCurrentProgressOneShot(false);
        }

        private synchronized void publishProgress(int[] positions, int[] progresses) {
            Intent i = new Intent();
            i.setAction(PROGRESS_UPDATE_ACTION);
            i.putExtra("position", positions);
            i.putExtra("progress", progresses);
            // The "oneshot" extra tells the activity's receiver to read the two int arrays instead
            // of single ints.
            i.putExtra("oneshot", true);
            mBroadcastManager.sendBroadcast(i);
        }
        /**
         * Sends one single-value broadcast per task, handled by the receiver's non-oneshot branch.
         */
        private void publishCurrentProgress(){
            Collection<DownloadTask> tasks = mTasks;
            for (DownloadTask t : tasks) {
                publishProgress(t.mPosition, t.mProgress);
            }
        }

        private synchronized void publishProgress(int position, int progress) {
            Intent i = new Intent();
            i.setAction(PROGRESS_UPDATE_ACTION);
            i.putExtra("progress", progress);
            i.putExtra("position",position);
            mBroadcastManager.sendBroadcast(i);
        }

        private final BroadcastReceiver mCommunicationReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A cancel request names the file through the ID extra; only the first task with
                // that file name is cancelled, and null or empty names are ignored.
                if(intent.getAction().equals(ACTION_CANCEL_DOWNLOAD)){
                    String id=intent.getStringExtra(ID);
                    if(id != null && !"".equals(id)){
                        for(DownloadTask t : mTasks){
                            if(id.equals(t.mFile.getName())){
                                t.cancel();
                                break;
                            }
                        }
                    }
                }
            }
        };
        private void registerReceiver(){
            unregisterReceiver();
            IntentFilter filter= new IntentFilter();
            filter.addAction(ACTION_CANCEL_DOWNLOAD);
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mCommunicationReceiver,filter);
            mReceiversRegistered=true;

        }

        private void unregisterReceiver(){
            if(mReceiversRegistered){
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(mCommunicationReceiver);
                mReceiversRegistered=false;
            }
        }
        /**
         * mPosition is the row in the activity's list; mProgress holds 0 to 100 and is read by the
         * publishing methods from other threads.
         */
        class DownloadTask implements Callable<PdfFile> {

            private int mPosition;
            private int mProgress;
            private PdfFile mFile;
            private boolean mCancelled;

            public DownloadTask(int position, PdfFile pdfFile) {
                mPosition = position;
                mFile = pdfFile;
            }
            @Override
            public PdfFile call() throws Exception {
                int count=0;
                String error="";
                InputStream input = null;
                OutputStream output = null;
                try {
                    String url_to_download = mFile.getUrl();
                    File f=new File(Utils.getFullPath(mFile.getName()));
                    Log.i("Call","call download?"+mFile.isDownloaded());
                    // An issue already marked downloaded whose file exists in the main folder
                    // reports 100 and returns without using the network.
                    if(mFile.isDownloaded() && f.exists()){
                        mProgress=100;
                        publishCurrentProgressOneShot();
                        return mFile;
                    }else{
                        notifyUser=true;
                        // Only spaces are percent-encoded; other characters in the URL go through
                        // unchanged.
                        url_to_download=url_to_download.replace(" ","%20").trim();
                        URL url = new URL(url_to_download);
                        URLConnection conexion =  url.openConnection();
                        conexion.connect();
                        // getContentLength gives -1 when the server sends no length, in which case
                        // progress stays 0 during the copy.
                        int lenghtOfFile = conexion.getContentLength();

                        input = new BufferedInputStream(conexion.getInputStream());
                        //output to file
                        Log.i("URL", "input: fileLength is " + lenghtOfFile);
                        File dir = new File(Utils.getDownloadPath());
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        f = new File(Utils.getDownloadPath(mFile.getName()));
                        // A name that resolves outside the download directory throws
                        // FileNotFoundException, handled by the catch below.
                        if (!isWithinDirectory(dir, f)) {
                            throw new FileNotFoundException(mFile.getName());
                        }
                        // Any earlier file of the same name is removed so the stream writes a
                        // fresh file.
                        if (f.exists()) {
                            f.delete();
                        }
                        output = new FileOutputStream(f);
                        byte data[] = new byte[1024];

                        long total=0;

                        // The cancel flag is checked before each 1 KB chunk; progress is computed
                        // in long, so 512 of 2048 bytes gives 25 without int overflow.
                        while((count=input.read(data))!=-1 && !mCancelled){
                            total+=count;
                            mProgress=lenghtOfFile>0?(int)(total*100/lenghtOfFile):0;
                            publishCurrentProgressOneShot();
                            output.write(data,0,count);
                        }

                        // Moves the finished file into the main folder before the database update
                        // and thumbnail step, which open it there.
                        copyFile(mFile);

                        Log.i("DownloadTask", "Done with mEcs.take().get()");
                        DatabaseHandler db = new DatabaseHandler(DownloadingService.this);
                        NewsPaper paper=new NewsPaper();
                        paper.setFileName(mFile.getName());
                        db.setNewsAsDownloaded(paper,true);
                        Document doc = new Document();
                        String name = mFile.getName();
                        // A return value of 0 means the PDF opened; a page bitmap is then stored,
                        // otherwise Utils.getInvalidBitmap is stored under the same .png name.
                        int ret = doc.Open(Utils.getFullPath(mFile.getName()), "PDF_PASSWORD_PLACEHOLDER");
                        name = name.replace(".pdf",".png");
                        if (ret == 0) {
                            Utils.storeBitmap(Utils.getPageBitmap(doc, Utils.getThumbNailWidth(getApplicationContext()), Utils.getThumbNailHeight(getApplicationContext())), name);
                        } else {
                            Utils.storeBitmap(Utils.getInvalidBitmap(getApplicationContext(), Utils.getThumbNailWidth(getApplicationContext()), Utils.getThumbNailHeight(getApplicationContext())), name);
                        }
                        doc.Close();

                    }

                } catch (FileNotFoundException e) {
                    // On failure the task's result becomes null; onHandleIntent discards results,
                    // so only the log and the cleared flag record the failure.
                    mFile=null;
                    error="File was not found";
                    Log.i("FileNotFoundException", "DownloadTask.call(): File was not found -" + e.getStackTrace());
                    e.getStackTrace();
                    notifyUser=false;
                } catch (IOException e) {
                    mFile=null;
                    error="Could not connect. Please try again";
                    Log.i("IOException", "DownloadTask.call(): -"+e.getMessage());
                    notifyUser=false;
                } finally {
                    // Streams are closed even after an error; an exception thrown while closing
                    // leaves call() and reaches onHandleIntent as ExecutionException.
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if(input!=null){
                        input.close();
                    }
                }
                if(!"".equals(error)){
                }
                return mFile;
            }
            public int getProgress(){
                return mProgress;
            }
            public int getPosition(){
                return mPosition;
            }
            public void cancel(){
                mCancelled = true;
            }
        }
    }

    private final BroadcastReceiver mDownloadingProgressReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(DownloadingService.PROGRESS_UPDATE_ACTION)) {
                // Oneshot broadcasts carry arrays for all tasks; other broadcasts carry one
                // position and progress, with -1 meaning no position, which is ignored.
                boolean oneShot = intent.getBooleanExtra("oneshot", false);
                if (oneShot) {
                    int[] progresses = intent.getIntArrayExtra("progress");
                    int[] positions = intent.getIntArrayExtra("position");
                    onProgressUpdateOneShot(positions, progresses);
                } else {
                    int progress = intent.getIntExtra("progress", -1);
                    int position = intent.getIntExtra("position", -1);
                    if (position != -1) {
                        onProgressUpdate(position, progress);
                    }

                }
            }
        }
    };

    private void updateRow(PdfFile pdfFile,View v) {
        ProgressBar bar=(ProgressBar)v.findViewById(R.id.progressBar);
        // Row views get both the bar and the label from the PdfFile, so getView and progress
        // updates draw rows the same way.
        bar.setProgress(pdfFile.progress);
        TextView tv=(TextView)v.findViewById(R.id.textView);
        tv.setText(pdfFile.toString());
    }

    protected void onProgressUpdate(int position, int progress) {
        ListView listView = mListView;
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // Progress above 100 is stored as 100, and the stored value is kept even for rows that are
        // off screen so getView shows it when they scroll in.
        mAdapter.getItem(position).progress=progress>100?100:progress;
        if(position>=first &&  position<=last){
            // Child views are indexed from the first visible row: with first 3 and position 5 the
            // view is child 2.
            View convertView=mListView.getChildAt(position - first);
            updateRow(mAdapter.getItem(position), convertView);
        }
    }
    protected void onProgressUpdateOneShot(int[] positions, int[] progresses) {
        // Applies each position/progress pair from a oneshot broadcast in order.
        for(int k=0;k<positions.length;k++){
            int position = positions[k];
            int progress = progresses[k];
            onProgressUpdate(position, progress);
        }
    }

    /**
     * Parcelable so the list can go into the service intent and the saved instance state;
     * downloaded is stored as 0 or 1 for writeInt.
     */
    public static class PdfFile implements Parcelable{
        private final String url;
        private final String name;
        private int downloaded;
        private int progress;


        public PdfFile(String url,String name){
            this.url=url;
            this.name=name;
        }
        public String getUrl(){
            return url;
        }

        public String getName() {
            return name;
        }

        public boolean isDownloaded() {
            return downloaded==1;
        }

        public void setDownloaded(boolean downloaded) {
            // Marking a file downloaded also sets progress to 100; clearing the mark leaves
            // progress as it was.
            this.downloaded = downloaded==true?1:0;
            if(downloaded){
                progress=100;
            }
        }

        @Override
        public String toString(){
            Log.i("Download","Gcm test: name of file="+name);
            // Drops the last four characters, the ".pdf" suffix: "Herald_X.pdf" at 40 shows
            // "Herald_X 40 %".
            return name.substring(0,name.length()-4)+" "+progress+" %";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order url, name, progress, downloaded must match the reads in the Parcel
            // constructor.
            dest.writeString(url);
            dest.writeString(name);
            dest.writeInt(progress);
            dest.writeInt(downloaded);
        }
        public static final Creator<PdfFile> CREATOR = new Creator<PdfFile>() {
            @Override
            public PdfFile createFromParcel(Parcel source) {
                return new PdfFile(source);
            }
            @Override
            public PdfFile[] newArray(int size) {
                return new PdfFile[size];
            }
        };

        private PdfFile(Parcel in){
            url=in.readString();
            name=in.readString();
            progress=in.readInt();
            downloaded=in.readInt();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download_latest, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // refresh forces a server request even when the daily update is done; download restarts
        // from the issues in the database.
        boolean handled=true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
            getLatestRelease(true);
        }else if(id==R.id.download){
            downloadNewsPapers(this);
        }else{
            handled= super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
