/*
 * Sends user reports to a Jira server over HTTP and reads back the issues this installation
 * created. A single shared instance first downloads a JSON document that supplies the REST
 * endpoints and encrypted access tokens. Every request then builds its Basic Authorization header
 * through getTokenAuthentication, which picks a token by license state. Report creation posts JSON
 * from a progress-dialog task, stores the returned issue key in preferences and attaches files.
 * executeFetchIssues later searches for those stored keys on a background thread, loads each
 * issue's comments, compares each issue with its locally saved copy and notifies the registered
 * listeners. The last HTTP status and error text live in shared fields that every call overwrites.
 */
package org.dorvavik.reporting.jira;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.core.license.handler.impl.LicenseHandlerImpl;
import org.dorvavik.reporting.issueview.JiraIssue;
import org.dorvavik.reporting.issueview.JiraIssueComment;
import org.dorvavik.reporting.jira.api.IJiraConnectorInterface;
import org.dorvavik.reporting.json.BasicJSONStringBuilder;
import org.dorvavik.reporting.listener.IConnectionSuccessListener;
import org.dorvavik.reporting.listener.IReportSuccessListener;
import org.dorvavik.reporting.listener.IUpdateListener;
import org.dorvavik.reporting.listener.IUpdateNotificationListener;
import org.dorvavik.reporting.reports.CrashReport;
import org.dorvavik.reporting.reports.FeatureRequest;
import org.dorvavik.reporting.reports.Feedback;
import org.dorvavik.reporting.reports.IssueReport;
import org.dorvavik.reporting.reports.ReportObject;
import org.dorvavik.securecore.SecureLibAccess;
import org.dorvavik.utilities.AESAlgo;
import org.dorvavik.utilities.CommonUtils;
import org.dorvavik.utilities.system.SystemUtils;

/**
 * A singleton created eagerly; all instance state, including the endpoints, the last response code
 * and the listener lists, is shared by every caller and by the background threads this class
 * starts.
 */
public class JiraConnectionManager implements IJiraConnectorInterface
{
    // Jira issue update & attribute keys
    public static final String ISSUE_KEY_COMMENTS = "comments";
    /**
     * These keys name JSON fields in search and comment responses, and the same strings appear
     * inside ISSUE_COLUMNS, so renaming one here without changing that list would request one
     * field name and read another.
     */
    public static final String ISSUE_KEY_TYPE = "issuetype";
    public static final String ISSUE_KEY_CREATED = "created";
    public static final String ISSUE_KEY_UPDATED = "updated";
    public static final String ISSUE_KEY_STATUS = "status";
    public static final String ISSUE_KEY_SUMMARY = "summary";
    public static final String ISSUE_KEY_DESCRIPTION = "description";
    public static final String ISSUE_KEY_RESOLUTION = "resolution";
    public static final String ISSUE_KEY_FIXVERSIONS = "fixVersions";
    
    // Jira Authentication settings
    private static final String AUTHENTICATION_PREFIX = "Basic ";
    /**
     * getTokenAuthentication joins this with the decrypted token as "user:token" before Base64
     * encoding, so it must match the account the tokens belong to.
     */
    private static final String REST_API_USER = "restapiuser@reporting.example";
    private static final String DEFAULT_TOKEN_LABEL = "DEFAULT_TOKEN";
    /**
     * The three token fields hold encrypted values and stay empty until readJiraInstanceData
     * succeeds; they are static but written by that instance method, and while the selected one is
     * empty getTokenAuthentication returns an empty header value.
     */
    private static String DEFAULT_TOKEN_AUTHENTICATION = "";
    private static final String LEGACY_TOKEN_LABEL = "LEGACY_TOKEN";
    private static String LEGACY_TOKEN_AUTHENTICATION = "";
    private static final String DEMO_TOKEN_LABEL = "DEMO_TOKEN";
    private static String DEMO_TOKEN_AUTHENTICATION = "";
    
    // Jira request method types
    private static final String SERVER_JIRA_INSTANCE_DATA_URL = System.getProperty("dorvavik.jira.instanceDataUrl", "https://updates.example/dorvavik/jira_instance_data.json");
    /**
     * GET is used for loading the instance data, the connection test and reading comments; POST
     * is used for creating issues, searching, adding comments and uploading attachments.
     */
    private static final String SERVER_REQUEST_METHOD_GET = "GET";
    private static final String SERVER_REQUEST_METHOD_POST = "POST";
    
    // Jira own issues settings
    private static final int SHOW_MAX_OWN_ISSUES = 100;
    
    // The issue fields requested from Jira
    private static final String ISSUE_COLUMNS = "\"key\", \"issuetype\", \"summary\", \"description\", \"status\", \"resolution\", \"created\", \"updated\", \"fixVersions\"";

    
    // Unique keys to find json sections
    private static final String ISSUE_KEY_ISSUES = "issues";
    private static final String ISSUE_KEY_FIELDS = "fields";
    private static final String ISSUE_KEY_NAME = "name";
    private static final String ISSUE_KEY_KEY = "key";
    private static final String ISSUE_KEY_AUTHOR = "author";
    private static final String ISSUE_KEY_BODY = "body";
  
    
    // Thread names created by Jira instance
    private static final String CREATE_ISSUE_THREAD_NAME = "Jira Create Issue Thread";
    private static final String FETCH_ISSUES_THREAD_NAME = "Jira Fetch Issues Thread";
    
    /**
     * Created during class initialization, so the first call to getInstance already triggers the
     * network download in the constructor and may wait until it finishes or fails.
     */
    private static final JiraConnectionManager INSTANCE = new JiraConnectionManager();
    
    // The time window for cancelling an issue upload (crash reports only) in milliseconds 
    private final long UPLOAD_DELAY = 10000;
    
    // URLs used for Jira connection
    private String jiraIssueEndpoint = "";
    /**
     * Each endpoint is built as base URL plus API version plus path in readJiraInstanceData and
     * stays empty until that succeeds; only the parameterless testConnection and
     * executeFetchIssues retry loading while initialization has not yet succeeded.
     */
    private String jiraSearchEndpoint = "";
    private String jiraMyselfEndpoint = "";
    
    
    /**
     * Copy-on-write lists; executeFetchIssues fires them from its own thread, so callbacks run off
     * the caller's thread, and a listener added or removed meanwhile, from any thread, takes effect
     * from the next notification on.
     */
    private final CopyOnWriteArrayList<IUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IUpdateNotificationListener> updateNotificationListeners = new CopyOnWriteArrayList<>();
    
    /**
     * Holds the status of whichever request finished last, on any thread; it starts at -1, so a
     * caller can tell that no response has been read yet, as the error text of testConnection then
     * shows.
     */
    private int httpConnectionResponseCode = -1;
    /**
     * Reset at the start of each upload and set from the key in the create response; concurrent
     * uploads share this one field.
     */
    private String createdIssueID = "";
    /**
     * Written by several methods, including getTokenAuthentication on every request, so the text
     * reflects the most recent operation rather than the first failure.
     */
    private String errorMessage = "";
    /**
     * Becomes true only after readJiraInstanceData has read every expected value; once it is true,
     * no method loads the instance data again.
     */
    private boolean initialized = false;
    
    /**
     * Returns the single shared instance; the private constructor leaves no other way to obtain
     * one.
     */
    public static JiraConnectionManager getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Loads endpoints and tokens at once; if this fails, the instance still exists, with empty
     * endpoints and initialized left false.
     */
    private JiraConnectionManager()
    {
        // Initialize static Jira connection data
        readJiraInstanceData();
    } 
    
    /**
     * Returns the text set by the most recent operation; an empty string means that operation
     * recorded no error.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
    
    /**
     * Chooses the same token family as getTokenAuthentication: an unlicensed installation always
     * gets the demo label, a licensed one whose license has an empty token label gets the legacy
     * label, and otherwise the license's own label is returned.
     */
    @Override
    public String getTokenLabel()
    {
        String tokenLabel;
        if(LicenseHandlerImpl.getDefault().isLicensed())
        {
            if(LicenseHandlerImpl.getDefault().getTokenLabel().isEmpty())
            {
                tokenLabel = LEGACY_TOKEN_LABEL;
            }
            else
            {
                tokenLabel = LicenseHandlerImpl.getDefault().getTokenLabel();
                if(tokenLabel.isEmpty())
                {
                    tokenLabel = DEFAULT_TOKEN_LABEL;
                }
            }
        }
        else
        {
            tokenLabel = DEMO_TOKEN_LABEL;
        }
        return tokenLabel;
    }
    /**
     * Reports the status code of the last completed request, or -1 if none has been read; the
     * value may come from a request made on another thread.
     */
    public int getHttpConnectionResponseCode()
    {
        return httpConnectionResponseCode;
    }
    
    /**
     * Only JSON objects pass: a string such as "{}" is valid, while a top-level array such as "[]"
     * or any malformed text makes the constructor throw, which is logged and turned into false.
     * The parsed object is discarded, so callers parse the text again.
     */
    public boolean isJSONValid(String json)
    {
        //**************************************************************************
        // Method to validate JSON content using org.json.JSONObject class
        //
        // @param String json to be validated
        // @return whether json was valid or contained errors
        //**************************************************************************
        
        // Set default state to true
        boolean isJSONvalid = true;
        
        try
        {
            // Try to create a new JSONObject from String argument. This fails on 
            // invalid content hence should be put in a try-catch. 
            new JSONObject(json);
        }
        catch(JSONException ex)
        {
            // Print stack trace and set flag to false
            SystemUtils.printStackTrace(ex, false);
            isJSONvalid = false;
        }
        
        return isJSONvalid;
    }
    
    
    
    /**
     * Appends without checking for duplicates, so registering the same listener twice makes it
     * receive every update twice.
     */
    @Override
    public void addUpdateListener(IUpdateListener listener)
    {
        updateListeners.add(listener);
    }
    
    /**
     * Removes one occurrence from the update listener list; a listener added twice stays
     * registered once.
     */
    @Override
    public void removeUpdateListener(IUpdateListener listener)
    {
        updateListeners.remove(listener);
    }
    
    /**
     * Notifies listeners in registration order, all with the same list instance; an exception from
     * one listener stops the loop and propagates to the fetch thread.
     */
    public void fireUpdateListeners(ArrayList<JiraIssue> issues, boolean openIssueDetails, String selectedIssue)
    {
        Iterator<IUpdateListener> i = updateListeners.iterator();
        while(i.hasNext())
        {
            IUpdateListener currentListener = i.next();
            currentListener.update(issues, openIssueDetails, selectedIssue);
        }
    }
    
    @Override
    public void addUpdateNotificationListener(IUpdateNotificationListener listener)
    {
        updateNotificationListeners.add(listener);
    }
    
    @Override
    public void removeUpdateNotificationListener(IUpdateNotificationListener listener)
    {
        updateNotificationListeners.remove(listener);
    }
    
    /**
     * Called once per changed issue during a fetch, and only when executeFetchIssues was asked for
     * notifications.
     */
    public void fireUpdateNotificationListeners(JiraIssue jiraIssue)
    {
        Iterator<IUpdateNotificationListener> i = updateNotificationListeners.iterator();
        while(i.hasNext())
        {
            IUpdateNotificationListener currentListener = i.next();
            currentListener.updateNotification(jiraIssue.getKey());
        }
    }
    
    // Reports the connection test result via the event listener
    @Override
    public void testConnection(IConnectionSuccessListener connectionSuccessListener)
    {
        // Unlike the parameterless overload, this variant does not load the instance data first,
        // so without an earlier successful load it reports failure; it runs on the caller's
        // thread and reports only through the listener.
        HttpURLConnection urlConnection = null;
        try
        {
            // Establish URL connection            
            urlConnection = (HttpURLConnection) URI.create(jiraMyselfEndpoint).toURL().openConnection();            
            urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_GET);
            urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The read timeout limits the wait for a response to five seconds; no connect timeout
            // is set, so connecting uses the platform default.
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            httpConnectionResponseCode = urlConnection.getResponseCode();
            
            if(connectionSuccessListener != null)
            {
                // The second getResponseCode call reuses the status already read, so no new
                // request is sent; any status other than 200, such as 401 for a rejected token,
                // counts as failure.
                boolean connectionSuccessful = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;  
                connectionSuccessListener.connectionSuccessfull(connectionSuccessful);
            }            
        }
        catch(IOException | IllegalArgumentException ex)
        {          
            // Read the response code for the given URL connection
            try
            {
                // After a network failure getResponseCode usually throws again; the inner catch
                // then logs it, and the previously stored status code remains.
                if(urlConnection != null)
                {
                    httpConnectionResponseCode = urlConnection.getResponseCode();
                }
            }
            catch(IOException ex2)
            {
                SystemUtils.printStackTrace(ex2, false);
            }

            if(connectionSuccessListener != null)
            {
                connectionSuccessListener.connectionSuccessfull(false);
            }
        }                   
    }
    
    /**
     * Loads the instance data if needed, then performs the same GET as the listener variant but
     * returns the result. Worked case: if loading never succeeded and no request was ever
     * answered, the method returns false and sets "JIRA connection failed: -1".
     */
    @Override
    public boolean testConnection()
    {
        //**************************************************************************
        // Method to test the connection to Jira
        //  
        // @param none
        // @return the result of the connection test
        //**************************************************************************       
        
        boolean connectionOK = false;
        HttpURLConnection urlConnection = null;
        
        // readJiraInstanceData shows its own error dialog on failure, so calling this method
        // repeatedly while offline shows that dialog each time.
        if(!initialized)
        {
            // Initialize static Jira connection data
            readJiraInstanceData();
        }
                
        if(initialized)
        {
            try
            {
                urlConnection = (HttpURLConnection) URI.create(jiraMyselfEndpoint).toURL().openConnection();
                urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_GET);
                urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                httpConnectionResponseCode = urlConnection.getResponseCode();        
                connectionOK = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;  
                
                if(!connectionOK)
                {                   
                    errorMessage = "JIRA connection failed: " + httpConnectionResponseCode; 
                }
            }
            catch(IOException ex)
            {          
                // Read the response code for the given URL connection
                try
                {
                    if(urlConnection != null)
                    {
                        httpConnectionResponseCode = urlConnection.getResponseCode();
                    }
                }
                catch(IOException ex2)
                {
                    SystemUtils.printStackTrace(ex2, false);
                }
            }            
        }
        
        // This check also runs when no request was made or the request threw, so the error text
        // always names the stored status code whenever it is not 200.
        if(httpConnectionResponseCode != HttpURLConnection.HTTP_OK)
        {
            setErrorMessage("JIRA connection failed: " + httpConnectionResponseCode);            
        }
        
        return connectionOK;
    } 
    
    
    // ==============================================================================================
    // These methods are called to add the appropriate JSON string to the upload thread.
    // The only differences between the issue types are the issue attributes...
    // ==============================================================================================
    
    @Override
    public void reportIssue(IssueReport report, boolean isNewReport, IReportSuccessListener successListener)
    {
        // The four report methods differ only in which JSON builder they call and in the delay
        // flag; everything else, including storing the issue key and uploading attachments, is
        // shared in executeCreateIssue.
        String json = IssueStringBuilder.createIssueReport(report);
        executeCreateIssue(json, successListener, report, isNewReport, false);
    }
    
    @Override
    public void requestFeature(FeatureRequest request, boolean isNewReport, IReportSuccessListener successListener)
    {
        String json = IssueStringBuilder.createFeatureRequest(request);
        executeCreateIssue(json, successListener, request, isNewReport, false);
    }
    
    @Override
    public void sendFeedback(Feedback feedback, boolean isNewReport, IReportSuccessListener successListener)
    {
        String json = IssueStringBuilder.createFeedback(feedback);
        executeCreateIssue(json, successListener, feedback, isNewReport, false);
    }
    
    @Override
    public void reportBug(CrashReport report, boolean isNewReport, IReportSuccessListener successListener)
    {
        String json = IssueStringBuilder.createBug(report);
        // Crash reports are the only ones uploaded with a delay, which gives the user a window to
        // cancel from the progress indicator.
        executeCreateIssue(json, successListener, report, isNewReport, true);
    }
    
    /**
     * Posts the issue JSON, records the new issue key in preferences, uploads any attached files,
     * and reports through successListener with flags for created, all attachments uploaded, new
     * report, and the report itself. When the listener or report is null, or a delayed upload is
     * cancelled, the task ends without a callback.
     */
    public void executeCreateIssue(String json, IReportSuccessListener successListener, ReportObject report, boolean isNewReport, boolean delayUpload)
    {
        // Flag to being set to false from cancel progress handle
        final AtomicBoolean continueUpload = new AtomicBoolean(true);
        
        // Create handle to display progress during uploading a crash report (sending will delayed)
        final ProgressHandle progressHandle = ProgressHandle.createHandle("Uploading crash report", () -> 
        {
            // The returned boolean determines whether the progress handle is canceled 
            // when the cancel button is pressed
            continueUpload.set(false);
            // Returning true lets the handle be cancelled; the cleared flag is checked only after
            // the sleep, so a cancel takes effect when the delay ends, not at once.
            return true;
        });  
        
        // The progress handle is started only for delayed uploads, and the matching finish call
        // sits inside the delay branch, so the two always pair up.
        if(delayUpload) progressHandle.start();
        
        Thread uploadThread = new Thread()
        {            
            @Override
            public void run() 
            {
                // Both arguments are required because the task reports through the listener and
                // stores the key on the report; with either one null the task returns at once.
                if(successListener != null && report != null)
                {     
                    createdIssueID = "";
                    
                    // Delay upload by keeping the issue upload thread open for a delay
                    if(delayUpload)
                    {
                        try 
                        {
                            // UPLOAD_DELAY is 10000 ms, a ten-second window; an interrupt ends the
                            // wait early and is logged, and the upload then goes ahead unless
                            // cancel was pressed.
                            Thread.sleep(UPLOAD_DELAY);
                        } 
                        catch(InterruptedException ex) 
                        {
                            SystemUtils.printStackTrace(ex, true);
                        }
                        // The indicator is closed before the cancel check, so it disappears
                        // whether the upload goes ahead or is dropped.
                        progressHandle.finish();

                        // If the cancel button was pressed the issue upload will be canceled
                        if(!continueUpload.get()) return;
                    }
                    
                    HttpURLConnection urlConnection = null;
                    try
                    {
                        // Open the connection to the issue endpoint
                        urlConnection = (HttpURLConnection) URI.create(jiraIssueEndpoint).toURL().openConnection();
                        urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_POST);
                        urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // Output must be enabled before getOutputStream can send the JSON body.
                        urlConnection.setDoOutput(true);

                        try(OutputStream os = urlConnection.getOutputStream()) 
                        {                
                            os.write(json.getBytes("UTF-8"));
                            os.flush();

                            // Opening the input stream completes the request; for an error status
                            // such as 400 it throws an IOException, so rejected reports end in the
                            // catch block and the failure callback.
                            try(BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
                            {      
                                httpConnectionResponseCode = urlConnection.getResponseCode();
                                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                                {
                                    StringBuilder answer = new StringBuilder();               
                                    // readLine waits for the body until its end; lines are appended
                                    // without separators, which keeps a JSON body intact because
                                    // line breaks there are only whitespace.
                                    for(String line = httpResponseReader.readLine(); line != null; line = httpResponseReader.readLine())
                                    {
                                        answer.append(line);
                                    }

                                    // An empty body counts as failure because no issue key can be
                                    // read, even though the server answered with success.
                                    if(answer.length() == 0)
                                    {
                                        successListener.reportSuccessfull(false, false, isNewReport, report);
                                        return;
                                    }

                                    if(isJSONValid(answer.toString()))
                                    {
                                        // The create response carries the new key under "key";
                                        // that value becomes the handle for comments, attachments
                                        // and later searches.
                                        JSONObject jsonObjectAnswer = new JSONObject(answer.toString());

                                        // Read response data which contains the Issue-Key of the defect report
                                        createdIssueID = jsonObjectAnswer.getString(ISSUE_KEY_KEY);

                                        // A key that is null or empty reports (false, false), so
                                        // no empty entry is added to the stored key list.
                                        if(createdIssueID != null && !createdIssueID.isEmpty())
                                        {
                                            // Persist the issue ID locally so that own issues can be fetched later
                                            report.setIssueID(createdIssueID);
                                            // Keys are kept in one preference string, each
                                            // followed by a semicolon: "" becomes "ABC-1;" and
                                            // then "ABC-1;ABC-2;". executeFetchIssues splits on
                                            // that separator, and nothing prevents a key from
                                            // being stored twice.
                                            String ownJiraIssuesPreferences = DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true);
                                            DorvavikPreferences.setString(JiraConnectionManager.class, "OwnJiraIssues", ownJiraIssuesPreferences + createdIssueID + ";", true);

                                            // If files or a zipped project is available, upload them
                                            if((report.getFiles() != null && !report.getFiles().isEmpty()) || (report.getZippedProject() != null && report.getZippedProject().exists()))
                                            {                                                                                           
                                                // Attachments are tried only when at least one file
                                                // is listed or the zipped project file exists on
                                                // disk.
                                                boolean allFilesAttached = true;
                                                for(File currentFile : report.getFiles())
                                                {
                                                    // Each file is uploaded separately and a failed
                                                    // upload does not stop the others, so the flag only
                                                    // records whether any of them failed.
                                                    if(!executeAttachFilesToIssue(createdIssueID, currentFile))
                                                    {
                                                        allFilesAttached = false;
                                                    }
                                                }
                                                if(report.getZippedProject() != null && !executeAttachFilesToIssue(createdIssueID, report.getZippedProject()))
                                                {
                                                    allFilesAttached = false;
                                                }                      

                                                // A created issue with a failed attachment is
                                                // reported as (true, false), created but with
                                                // attachments incomplete; the fully successful case
                                                // falls through to the final callback with (true,
                                                // true).
                                                if(!allFilesAttached)
                                                {
                                                    successListener.reportSuccessfull(true, allFilesAttached, isNewReport, report);  
                                                    return;
                                                }                                            
                                            }
                                        }
                                        else
                                        {
                                            successListener.reportSuccessfull(false, false, isNewReport, report);
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        successListener.reportSuccessfull(false, false, isNewReport, report);
                                        return;
                                    }
                                }
                                else
                                {
                                    successListener.reportSuccessfull(false, false, isNewReport, report);
                                    return;
                                }
                            }

                        }

                        // Reached only after the try-with-resources blocks above have closed both
                        // streams.
                        urlConnection.disconnect();
                    }
                    catch(IOException | IllegalArgumentException ex)
                    {
                        SystemUtils.printStackTrace(ex, false);

                        // Read the response code for the given URL connection
                        try
                        {
                            if(urlConnection != null)
                            {
                                httpConnectionResponseCode = urlConnection.getResponseCode();
                            }
                        }
                        catch(IOException ex2)
                        {
                            SystemUtils.printStackTrace(ex2, false);
                        }  

                        // Any I/O failure, including an error status from the server, and an issue
                        // endpoint that was never loaded report (false, false) after logging and
                        // recording the status code where it can still be read.
                        successListener.reportSuccessfull(false, false, isNewReport, report);
                        return;
                    }

                    successListener.reportSuccessfull(true, true, isNewReport, report);                    
                }
            }
        };
        // The thread object is handed to the NetBeans progress helper as a Runnable, and the
        // helper runs its run method while a "Sending" dialog is shown.
        uploadThread.setName(CREATE_ISSUE_THREAD_NAME);
        BaseProgressUtils.showProgressDialogAndRun(uploadThread, "Sending - Please wait");
    }   
    
    

    /**
     * Fetches every issue whose key was stored by executeCreateIssue on a new, named background
     * thread, so the call returns at once. Results arrive only through listeners: update listeners
     * get the full list, and update-notification listeners get each changed issue when
     * updateNotification is true. With no stored keys, or when loading the instance data fails, no
     * request is sent and no listener is called.
     */
    public void executeFetchIssues(boolean updateNotification, boolean openIssueDetails, String selectedIssue)
    {
        // Create the thread for fetching all Jira issues from the server
        Thread updateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<JiraIssue> ownJiraIssues = new ArrayList<>();
                
                HttpURLConnection urlConnection = null;
                
                // Loading happens on the background thread, so an unreachable server delays only
                // this thread, though its error dialog is still shown.
                if(!initialized)
                {
                    // Initialize static Jira connection data
                    readJiraInstanceData();
                }
                
                if(initialized)
                {
                    try
                    {
                        urlConnection = (HttpURLConnection) URI.create(jiraSearchEndpoint).toURL().openConnection();

                        // Set up the connection for POST requests
                        urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_POST);
                        urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
                        urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        urlConnection.setDoOutput(true);

                        // Read issues created locally from preferences
                        String ownJiraIssuesPreferences = DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true);

                        // An empty key list ends the task without a request and without calling
                        // update listeners, so views keep whatever they last received.
                        if(!ownJiraIssuesPreferences.isEmpty())
                        {                        
                            // Get the issueId's from the class preferences
                            StringBuilder sb = new StringBuilder();
                            // Builds a JQL filter from the stored keys; StringTokenizer skips the
                            // empty piece after the trailing semicolon, so "ABC-1;ABC-2;" yields
                            // "project = PRJEXT AND (key = ABC-1 OR key = ABC-2)".
                            StringTokenizer st = new StringTokenizer(ownJiraIssuesPreferences, ";");
                            sb.append("project = PRJEXT AND (");
                            while(st.hasMoreTokens())
                            {
                                sb.append("key = ").append(st.nextToken());
                                if(st.hasMoreTokens())
                                {
                                    sb.append(" OR ");
                                }
                            }
                            sb.append(")");

                            // Resulting JQL string
                            String s = "{" + "\"jql\":\"" + sb.toString() + "\"," +
                                       "\"maxResults\":" + SHOW_MAX_OWN_ISSUES + "," +
                                       "\"fields\":[" + ISSUE_COLUMNS + "]}";

                            // The search body holds the JQL, a result limit of SHOW_MAX_OWN_ISSUES
                            // (100) and the fixed field list, for example
                            // {"jql":"...","maxResults":100,"fields":["key", ...]}; matches beyond
                            // the limit are not returned.
                            OutputStream os = urlConnection.getOutputStream();                

                            os.write(s.getBytes("UTF-8"));
                            os.flush();

                            // The response is decoded as UTF-8 explicitly, so non-ASCII summaries
                            // and descriptions do not depend on the platform charset.
                            try(BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8"))))
                            {             
                                httpConnectionResponseCode = urlConnection.getResponseCode();
                                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                                {
                                    StringBuilder answer = new StringBuilder();               
                                    do
                                    {
                                        // The inner loop reads one character at a time until end
                                        // of stream, so the first pass collects the whole body,
                                        // even one that has not arrived yet, and the loop then ends.
                                        for(int data = httpResponseReader.read(); data != -1; data = httpResponseReader.read())
                                        {
                                            answer.append((char)data);
                                        }
                                    } while(httpResponseReader.ready());

                                    if(isJSONValid(answer.toString()))
                                    {
                                        // The search result lists issues under "issues"; each
                                        // entry carries its key at the top level and the requested
                                        // values inside "fields".
                                        JSONObject jsonObjectAnswer = new JSONObject(answer.toString());

                                        // Get the list of all issues
                                        JSONArray jsonArrayIssues = jsonObjectAnswer.getJSONArray(ISSUE_KEY_ISSUES);

                                        // Iterate over all issues
                                        for(int issueIndex = 0; issueIndex < jsonArrayIssues.length(); issueIndex++)
                                        {
                                            // Each value is copied only when present and non-null,
                                            // so a missing field leaves the default from the
                                            // JiraIssue constructor in place.
                                            JiraIssue jiraServerIssue = new JiraIssue();
                                            JSONObject jsonCurrentIssue = jsonArrayIssues.getJSONObject(issueIndex);

                                            // Read the issue key
                                            if(jsonCurrentIssue.has(ISSUE_KEY_KEY) && !jsonCurrentIssue.isNull(ISSUE_KEY_KEY))
                                            {
                                                jiraServerIssue.setKey(jsonCurrentIssue.getString(ISSUE_KEY_KEY));
                                            }

                                            // Read the issue fields
                                            if(jsonCurrentIssue.has(ISSUE_KEY_FIELDS) && !jsonCurrentIssue.isNull(ISSUE_KEY_FIELDS))
                                            {
                                                JSONObject fields = jsonCurrentIssue.getJSONObject(ISSUE_KEY_FIELDS);

                                                // Created date
                                                if(fields.has(ISSUE_KEY_CREATED) && !fields.isNull(ISSUE_KEY_CREATED))
                                                {
                                                    // Timestamps are cut at the last '+' so the stored
                                                    // value has no zone offset; for a value ending in
                                                    // "+0100", everything from the plus sign on is
                                                    // dropped.
                                                    String createdDate = fields.getString(ISSUE_KEY_CREATED);
                                                    
                                                    // Remove time zone offsets in transfer string from Jira
                                                    jiraServerIssue.setCreated(createdDate.substring(0, createdDate.lastIndexOf('+')));
                                                }
                                                
                                                // Updated date
                                                if(fields.has(ISSUE_KEY_UPDATED) && !fields.isNull(ISSUE_KEY_UPDATED))
                                                {
                                                    String updatedDate = fields.getString(ISSUE_KEY_UPDATED);
                                                    
                                                    // Remove time zone offsets in transfer string from Jira
                                                    jiraServerIssue.setUpdated(updatedDate.substring(0, updatedDate.lastIndexOf('+')));
                                                }
                                                
                                                // Summary
                                                if(fields.has(ISSUE_KEY_SUMMARY) && !fields.isNull(ISSUE_KEY_SUMMARY))
                                                {
                                                    jiraServerIssue.setSummary(fields.getString(ISSUE_KEY_SUMMARY));
                                                }

                                                // Description
                                                if(fields.has(ISSUE_KEY_DESCRIPTION) && !fields.isNull(ISSUE_KEY_DESCRIPTION))
                                                {
                                                    // Descriptions arrive as a document tree: a
                                                    // "content" array of blocks, each with its own
                                                    // "content" array of nodes, of which only the "text"
                                                    // values are kept. Two paragraphs "Hi" and "there"
                                                    // become "Hi\nthere\n", and a block without content
                                                    // still adds an empty line.
                                                    JSONObject fieldsDescription = fields.getJSONObject(ISSUE_KEY_DESCRIPTION);
                                                    StringBuilder sbDescription = new StringBuilder();
                                                    JSONArray contentArray = fieldsDescription.getJSONArray("content");
                                                    for (int i = 0; i < contentArray.length(); i++) {
                                                        JSONObject block = contentArray.getJSONObject(i);
                                                        if (block.has("content")) {
                                                            JSONArray innerContent = block.getJSONArray("content");
                                                            for (int j = 0; j < innerContent.length(); j++) {
                                                                JSONObject textObj = innerContent.getJSONObject(j);
                                                                if (textObj.has("text")) {
                                                                    sbDescription.append(textObj.getString("text"));
                                                                }
                                                            }
                                                        }
                                                        sbDescription.append("\n"); // newline between blocks
                                                    }
                                                    jiraServerIssue.setDescription(sbDescription.toString());
                                                }

                                                // Type
                                                if(fields.has(ISSUE_KEY_TYPE) && !fields.isNull(ISSUE_KEY_TYPE))
                                                {
                                                    // Type, status and resolution are objects in the
                                                    // response, and only their "name" string is stored;
                                                    // an issue whose resolution is null keeps the
                                                    // default value.
                                                    JSONObject fieldsType = fields.getJSONObject(ISSUE_KEY_TYPE);
                                                    if(fieldsType.has(ISSUE_KEY_NAME) && !fieldsType.isNull(ISSUE_KEY_NAME))
                                                    {
                                                        jiraServerIssue.setType(fieldsType.getString(ISSUE_KEY_NAME));
                                                    }
                                                }

                                                // Status
                                                if(fields.has(ISSUE_KEY_STATUS) && !fields.isNull(ISSUE_KEY_STATUS))
                                                {
                                                    JSONObject fieldsStatus = fields.getJSONObject(ISSUE_KEY_STATUS);
                                                    if(fieldsStatus.has(ISSUE_KEY_NAME) && !fieldsStatus.isNull(ISSUE_KEY_NAME))
                                                    {
                                                        jiraServerIssue.setStatus(fieldsStatus.getString(ISSUE_KEY_NAME));
                                                    }
                                                }

                                                // Resolution
                                                if(fields.has(ISSUE_KEY_RESOLUTION) && !fields.isNull(ISSUE_KEY_RESOLUTION))
                                                {
                                                    JSONObject fieldsResolution = fields.getJSONObject(ISSUE_KEY_RESOLUTION);
                                                    if(fieldsResolution.has(ISSUE_KEY_NAME) && !fieldsResolution.isNull(ISSUE_KEY_NAME))
                                                    {
                                                        jiraServerIssue.setResolution(fieldsResolution.getString(ISSUE_KEY_NAME));
                                                    }
                                                }

                                                // Fix versions...
                                                if(fields.has(ISSUE_KEY_FIXVERSIONS) && !fields.isNull(ISSUE_KEY_FIXVERSIONS))
                                                {
                                                    // JSON array for fix versions
                                                    JSONArray fieldsFixVersions = fields.getJSONArray(ISSUE_KEY_FIXVERSIONS);
                                                    // Version names are joined with a comma and a space,
                                                    // so names 1.0 and 1.1 become "1.0, 1.1"; entries
                                                    // without a name are skipped, and an empty array
                                                    // yields an empty string.
                                                    StringBuilder sbFixVersions = new StringBuilder();

                                                    // Iterate over all fix versions and concatinate into display string
                                                    for(int fixVersionsIndex = 0; fixVersionsIndex < fieldsFixVersions.length(); fixVersionsIndex++)
                                                    {
                                                        JSONObject jsonCurrentFixVersion = fieldsFixVersions.getJSONObject(fixVersionsIndex);                                        
                                                        if(jsonCurrentFixVersion.has(ISSUE_KEY_NAME) && !jsonCurrentFixVersion.isNull(ISSUE_KEY_NAME))
                                                        {
                                                            if(sbFixVersions.isEmpty())
                                                            {
                                                                sbFixVersions.append(jsonCurrentFixVersion.getString(ISSUE_KEY_NAME));
                                                            }
                                                            else
                                                            {
                                                                sbFixVersions.append(", ").append(jsonCurrentFixVersion.getString(ISSUE_KEY_NAME));
                                                            }
                                                        }
                                                    }        

                                                    jiraServerIssue.setFixVersions(sbFixVersions.toString());
                                                }
                                            }

                                            // Get comments
                                            if(!jiraServerIssue.getKey().isEmpty())
                                            {
                                                // Comments come from a separate synchronous GET per
                                                // issue, so fetching N issues makes N more requests
                                                // on this thread.
                                                jiraServerIssue.setComments(executeFetchIssueComments(jiraServerIssue.getKey()));
                                            }

                                            // Compare the values on the server with those stored locally
                                            JiraIssue jiraLocalIssue = new JiraIssue(jiraServerIssue.getKey());
                                            // The last saved copy of the issue is loaded from
                                            // preferences by key and is the baseline for deciding
                                            // which parts changed since the previous fetch.
                                            jiraLocalIssue.loadPreferences();
                                            jiraServerIssue.setFixVersionsUpdated(!jiraLocalIssue.getFixVersion().equals(jiraServerIssue.getFixVersion()));                                           

                                            jiraServerIssue.setTypeUpdated(!jiraLocalIssue.getType().equals(jiraServerIssue.getType()));

                                            jiraServerIssue.setSummaryUpdated(!jiraLocalIssue.getSummary().equals(jiraServerIssue.getSummary()));
                                            jiraServerIssue.setStatusUpdated(!jiraLocalIssue.getStatus().equals(jiraServerIssue.getStatus()));
                                            jiraServerIssue.setResolutionUpdated(!jiraLocalIssue.getResolution().equals(jiraServerIssue.getResolution()));
                                            // Description and comments are compared by length
                                            // rather than by content; the other fields are
                                            // compared as strings.
                                            jiraServerIssue.setDescriptionUpdated(jiraLocalIssue.getDescriptionLength() != jiraServerIssue.getDescriptionLength());
                                            jiraServerIssue.setCommentsUpdated(jiraLocalIssue.getCommentLength() != jiraServerIssue.getCommentLength());

                                            if(jiraServerIssue.isFixVersionsUpdated() || jiraServerIssue.isTypeUpdated() || 
                                               jiraServerIssue.isSummaryUpdated() || jiraServerIssue.isStatusUpdated() ||
                                               jiraServerIssue.isResolutionUpdated() || jiraServerIssue.isDescriptionUpdated() || 
                                               jiraServerIssue.isCommentsUpdated())
                                            {
                                                // Saving the server copy makes it the new baseline,
                                                // so the next fetch flags only changes made after
                                                // this one.
                                                jiraServerIssue.savePreferences();

                                                if(updateNotification)
                                                {
                                                    // Notify the listeners about the issue update
                                                    fireUpdateNotificationListeners(jiraServerIssue);
                                                }
                                            }    

                                            // Every issue is added to the result list, changed or
                                            // not; the update flags tell listeners which parts
                                            // differ from the previous fetch.
                                            ownJiraIssues.add(jiraServerIssue);
                                        }
                                    }
                                }
                            }

                            urlConnection.disconnect();

                            // Update listeners run on this background thread with the collected
                            // list, which is empty when the response was not a JSON object.
                            fireUpdateListeners(ownJiraIssues, openIssueDetails, selectedIssue);
                        }
                    }
                    catch(IOException ex)
                    {          
                        // Read the response code for the given URL connection
                        SystemUtils.printStackTrace(ex, false);
                        try
                        {
                            if(urlConnection != null)
                            {
                                // Records the status when it can still be read after a failure;
                                // update listeners are not called on this path.
                                httpConnectionResponseCode = urlConnection.getResponseCode();                   
                            }
                        }
                        catch(IOException ex2)
                        {
                            SystemUtils.printStackTrace(ex2, false);
                        }
                    }
                }
            }
        }, FETCH_ISSUES_THREAD_NAME);
        
        // Start the thread
        updateThread.start();
    }
    
    /**
     * Reads all comments of one issue with a synchronous GET on the caller's thread and returns
     * them in response order. A null or empty key, an empty stored-key list, an unreadable
     * response or an I/O failure each yield an empty list, never null.
     */
    public ArrayList<JiraIssueComment> executeFetchIssueComments(String issueKey)
    {
        ArrayList<JiraIssueComment> jiraIssueComments = new ArrayList<>();
               
        if(issueKey != null && !issueKey.isEmpty())
        {            
            HttpURLConnection urlConnection = null;
            try
            {
                // The issue endpoint is used as a prefix: an endpoint ending in "/issue/" and the
                // key ABC-1 give ".../issue/ABC-1/comment", so the configured path must end with a
                // separator.
                urlConnection = (HttpURLConnection) URI.create(jiraIssueEndpoint + issueKey + "/comment").toURL().openConnection();

                // Set up the connection for GET requests
                urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_GET);
                urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setDoOutput(true);

                // Read issues created locally from preferences
                String ownJiraIssuesPreferences = DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true);

                // The request is only made when at least one own issue key is stored; otherwise
                // the empty list is returned without contacting the server.
                if(!ownJiraIssuesPreferences.isEmpty())
                {                                          
                    try(BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8"))))
                    {             
                        httpConnectionResponseCode = urlConnection.getResponseCode();
                        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                        {
                            StringBuilder answer = new StringBuilder();               
                            do
                            {
                                for(int data = httpResponseReader.read(); data != -1; data = httpResponseReader.read())
                                {
                                    answer.append((char)data);
                                }
                            } while(httpResponseReader.ready());

                            if(isJSONValid(answer.toString()))
                            {
                                // Comments are listed under "comments"; each entry carries created
                                // and updated values, a document-tree body and an author object.
                                JSONObject jsonObjectAnswer = new JSONObject(answer.toString());

                                // Get the list of all Comments
                                JSONArray jsonArrayComments = jsonObjectAnswer.getJSONArray(ISSUE_KEY_COMMENTS);

                                // Iterate over all issue comments
                                for(int commentIndex = 0; commentIndex < jsonArrayComments.length(); commentIndex++)
                                {
                                    JiraIssueComment currentComment = new JiraIssueComment();
                                    JSONObject jsonCurrentComment = jsonArrayComments.getJSONObject(commentIndex);

                                    // Read the creation date of this comment
                                    if(jsonCurrentComment.has(ISSUE_KEY_CREATED) && !jsonCurrentComment.isNull(ISSUE_KEY_CREATED))
                                    {
                                        // Comment timestamps are stored as received, including any
                                        // zone offset, unlike the issue dates trimmed in
                                        // executeFetchIssues.
                                        currentComment.setCreated(jsonCurrentComment.getString(ISSUE_KEY_CREATED));
                                    }                                            

                                    // Read the last update date for this comment
                                    if(jsonCurrentComment.has(ISSUE_KEY_UPDATED) && !jsonCurrentComment.isNull(ISSUE_KEY_UPDATED))
                                    {
                                        currentComment.setUpdated(jsonCurrentComment.getString(ISSUE_KEY_UPDATED));
                                    }

                                    // Read the comment text
                                    if(jsonCurrentComment.has(ISSUE_KEY_BODY) && !jsonCurrentComment.isNull(ISSUE_KEY_BODY))
                                    {
                                        // The body is flattened the same way as issue
                                        // descriptions: the text nodes of each block are
                                        // concatenated, and every block ends with a newline.
                                        JSONObject fieldBody = jsonCurrentComment.getJSONObject(ISSUE_KEY_BODY);
                                        StringBuilder sbBody = new StringBuilder();
                                        JSONArray contentArray = fieldBody.getJSONArray("content");
                                        for (int i = 0; i < contentArray.length(); i++) {
                                            JSONObject block = contentArray.getJSONObject(i);
                                            if (block.has("content")) {
                                                JSONArray innerContent = block.getJSONArray("content");
                                                for (int j = 0; j < innerContent.length(); j++) {
                                                    JSONObject textObj = innerContent.getJSONObject(j);
                                                    if (textObj.has("text")) {
                                                        sbBody.append(textObj.getString("text"));
                                                    }
                                                }
                                            }
                                            sbBody.append("\n"); // newline between blocks
                                        }
                                        currentComment.setBody(sbBody.toString());
                                    }

                                    // Read the author of this comment
                                    if(jsonCurrentComment.has(ISSUE_KEY_AUTHOR) && !jsonCurrentComment.isNull(ISSUE_KEY_AUTHOR))
                                    {
                                        JSONObject author = jsonCurrentComment.getJSONObject(ISSUE_KEY_AUTHOR);
                                        if(author.has(ISSUE_KEY_NAME) && !author.isNull(ISSUE_KEY_NAME))
                                        {
                                            // Only the author's "name" value is stored; an author
                                            // object without it leaves the comment's default
                                            // author.
                                            currentComment.setAuthor(author.getString(ISSUE_KEY_NAME));
                                        }
                                    } 

                                    jiraIssueComments.add(currentComment);
                                }
                            }
                        }
                    }
                    
                    urlConnection.disconnect();
                } 
            }
            catch(IOException ex)
            {          
                // Read the response code for the given URL connection
                SystemUtils.printStackTrace(ex, false);
                try
                {
                    if(urlConnection != null)
                    {
                        httpConnectionResponseCode = urlConnection.getResponseCode();
                    }
                }
                catch(IOException ex2)
                {
                    SystemUtils.printStackTrace(ex2, false);
                }
            }
        }
        
        return jiraIssueComments;
    }
    
    /**
     * Posts one comment to the given issue and returns true only when the server answers 200 or
     * 201; a null or empty key returns false without a request, and on I/O errors the failure is
     * logged and the status recorded.
     */
    public boolean executeAddComment(String issueKey, String message)
    {                    
        boolean successful = false;
               
        if(issueKey != null && !issueKey.isEmpty())
        {            
            HttpURLConnection urlConnection = null;
            try
            {                
                urlConnection = (HttpURLConnection) URI.create(jiraIssueEndpoint + issueKey + "/comment").toURL().openConnection();
                urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_POST);
                urlConnection.setRequestProperty("Authorization", getTokenAuthentication());
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setDoOutput(true);
                
                OutputStream os = urlConnection.getOutputStream(); 
                // The message passes through cleanString before createBodyProperty wraps it, and
                // the result is enclosed in braces to form the request object.
                String cleanMessage = BasicJSONStringBuilder.cleanString(message);
                os.write(("{" + BasicJSONStringBuilder.createBodyProperty(cleanMessage) + "}").getBytes("UTF-8"));
                os.flush();
                os.close();
                
                BufferedReader httpResponseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), Charset.forName("UTF-8")));
                httpConnectionResponseCode = urlConnection.getResponseCode();
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED)
                {
                    StringBuilder answer = new StringBuilder();               
                    // The response body is read but not used; only the status decides the result.
                    while(httpResponseReader.ready())
                    {
                        for(int data = httpResponseReader.read(); data != -1; data = httpResponseReader.read())
                        {
                            answer.append((char)data);
                        }
                    }
                    
                    httpResponseReader.close();
                    urlConnection.disconnect();
                    successful = true;
                }
            }
            catch(IOException ex)
            {          
                // Read the response code for the given URL connection
                SystemUtils.printStackTrace(ex, false);
                try
                {
                    if(urlConnection != null)
                    {
                        httpConnectionResponseCode = urlConnection.getResponseCode();
                    }
                }
                catch(IOException ex2)
                {
                    SystemUtils.printStackTrace(ex2, false);
                }
            }
            finally
            {
                // Releases the connection and its response stream also after an error status
                if(urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
        }
        
        return successful;
    }
    
    /**
     * Uploads one file as a multipart form post to the issue's attachments path. It returns true
     * once the body is written and the response is fetched without an I/O error, and does not
     * check the status code itself; it relies on HttpURLConnection throwing for error statuses
     * when the content is read.
     */
    public boolean executeAttachFilesToIssue(String issueKey, File file)
    {        
        boolean successful = false;
        OutputStream outputStreamToRequestBody = null;          
        try
        {
            // Follows the same prefix rule as the comment URL: endpoint plus key plus
            // "/attachments".
            URL serverUrl = URI.create(jiraIssueEndpoint + issueKey + "/attachments").toURL();
            HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();            
            String boundaryString = "--boundary";            

            // Set various properties for the URL connection...
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(SERVER_REQUEST_METHOD_POST);
            urlConnection.addRequestProperty("Authorization", this.getTokenAuthentication()); 
            // The no-check token header tells the Jira attachment endpoint to skip its cross-site
            // request check for this upload.
            urlConnection.addRequestProperty("X-Atlassian-Token", "no-check");          
            urlConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);

            // Get the output stream to write the info ...
            outputStreamToRequestBody = urlConnection.getOutputStream();  

            // Write a extra header option to the stream, containing info about the file property...
            String fileDescription = "--" + boundaryString + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n" +
                                     "Content-Type: multipart/form-data;\r\n\r\n";

            // Write the file description bytes to the stream
            outputStreamToRequestBody.write(fileDescription.getBytes());

            // Get a file input stream object from the file to read its contents; it is closed
            // after the copy, also when the copy fails
            try(FileInputStream fis = new FileInputStream(file))
            {
                // Create a byte buffer and write all the contents of the file to the output stream
                // in 4096 byte chunks, if the file is rather large...
                byte[] buffer = new byte[4096];
                int bytesRead = 0;

                // Copies in 4096-byte chunks, so a 10000-byte file goes out as writes of 4096, 4096
                // and 1808 bytes; read returns -1 at end of file, which stops the loop.
                while((bytesRead = fis.read(buffer)) != -1)
                {
                    // Write the bytes to the output stream
                    outputStreamToRequestBody.write(buffer, 0, bytesRead);
                }
            }

            // Write the end-of-request string bytes to the stream.
            outputStreamToRequestBody.write(("\r\n--" + boundaryString + "--\r\n").getBytes());
            // Flushing before getContent hands the whole body to the connection before the
            // response is requested.
            outputStreamToRequestBody.flush();

            // Send the request (file upload) and receive the response
            urlConnection.getContent();
            
            // Reaching this line means no IOException occurred while writing the body or reading
            // the response.
            successful = true;
        }
        catch(IOException ex)
        {
            SystemUtils.printStackTrace(ex, false);
        }
        finally
        {
            // Only the request stream is closed here; it is still null when the connection could
            // not be opened, hence the check.
            if(outputStreamToRequestBody != null)
            {
                try
                {
                    outputStreamToRequestBody.close();
                }
                catch(IOException ex)
                {
                    SystemUtils.printStackTrace(ex, false);
                }         
            }            
        } 
        
        return successful;
    }
    
    /**
     * Builds the Authorization header value: picks the encrypted token by license state, decrypts
     * it with a key derived from a SecureLib value, and returns "Basic " plus the Base64 of
     * "user:token". When no token is loaded, or when obtaining the key or decrypting fails, the
     * result is an empty string.
     */
    public String getTokenAuthentication()
    {        
        String tokenAuthentication = "";
        // Starting from the current error text means an empty token leaves errorMessage unchanged,
        // while any decryption attempt first clears it.
        String message = errorMessage;
                    
        String token;
        if(LicenseHandlerImpl.getDefault().isLicensed())
        {
            if(LicenseHandlerImpl.getDefault().getTokenLabel().isEmpty())
            {
                token = LEGACY_TOKEN_AUTHENTICATION;
            }
            else
            {
                token = DEFAULT_TOKEN_AUTHENTICATION;
            }
        }
        else
        {
            token = DEMO_TOKEN_AUTHENTICATION;
        }  

        if(token != null && !token.isEmpty())
        {
            Key key;
            // Separates the two failure points: only a failure while obtaining the key shows the
            // dialog and sets a message, and a failure in decrypting afterwards leaves the message
            // empty.
            boolean secureLibOK = false;           
            message = "";
            try 
            {
                key = AESAlgo.generateKey(SecureLibAccess.getDefault().querySecureLib("KEY_LICENSE_KEY").getBytes(StandardCharsets.UTF_8), 0, 32);
                secureLibOK = true;
                String decryptToken = AESAlgo.decrypt(token, key);
                String userTokenPair = REST_API_USER + ":" + decryptToken;
                // For example, user "u" and token "t" give "u:t", which encodes to "dTp0", so the
                // header becomes "Basic dTp0".
                String userTokenPairBase64 = Base64.getEncoder().encodeToString(userTokenPair.getBytes());
                tokenAuthentication = AUTHENTICATION_PREFIX + userTokenPairBase64;
            } 
            catch (Exception ex) 
            {
                if(!secureLibOK)
                {
                    message = "Failed accessing SecureLib! JIRA-Token could not be decrypted! No JIRA connection available!";
                    CommonUtils.displayErrorMessage(message);
                }
            }
        }
        
        // Every call rewrites errorMessage, so an error recorded earlier by another method can be
        // cleared by the next request that builds a header.
        setErrorMessage(message);        
        return tokenAuthentication;
    }
    
    /**
     * Downloads the instance JSON and fills the endpoints and encrypted tokens. It expects
     * "jira_base_url", "api_version", an "endpoints" array and a "jira_token" array, and uses only
     * the first element of each array. A network error or missing field leaves initialized false
     * and shows an error dialog, and values assigned before the failing step stay set.
     */
    private void readJiraInstanceData() 
    {
        String message = "";        
        try 
        {
            // create URL and connection
            URI uri = URI.create(SERVER_JIRA_INSTANCE_DATA_URL);
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                
            // send GET request
            conn.setRequestMethod(SERVER_REQUEST_METHOD_GET);
            conn.setRequestProperty("Accept", "application/json");
                
            StringBuilder response = new StringBuilder();
            // read the response from the input stream, which is closed also when reading fails
            try(BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream())))
            {
                String inputLine;

                // Lines are joined without separators, which leaves the meaning of the JSON unchanged.
                while ((inputLine = in.readLine()) != null) 
                {
                    response.append(inputLine);
                }
            }
                
            // parse the response as JSON
            JSONObject json = new JSONObject(response.toString());
                
            // get the values
            String baseUrl = json.getString("jira_base_url");
            int apiVersion = json.getInt("api_version");
                
            JSONArray endpointsArray = json.getJSONArray("endpoints");
            JSONObject endpoints = endpointsArray.getJSONObject(0);
            String issueEndpoint = endpoints.getString("issue");
            String searchEndpoint = endpoints.getString("search"); 
            String myselfEndpoint = endpoints.getString("myself");

            // Plain concatenation: base "B", version 3 and path "/issue/" give "B3/issue/", so the
            // base must already end with the separator that goes before the version number.
            jiraIssueEndpoint = baseUrl + apiVersion + issueEndpoint;
            jiraSearchEndpoint = baseUrl + apiVersion + searchEndpoint; 
            jiraMyselfEndpoint = baseUrl + apiVersion + myselfEndpoint; 
                 
            JSONArray tokenArray = json.getJSONArray("jira_token"); 
            JSONObject token = tokenArray.getJSONObject(0);
                
            DEFAULT_TOKEN_AUTHENTICATION = token.getString("default_token");
            LEGACY_TOKEN_AUTHENTICATION = token.getString("legacy_token");
            DEMO_TOKEN_AUTHENTICATION = token.getString("demo_token");
            
            message = "";
            // Set last, so it becomes true only when every value above was read.
            initialized = true;
        } 
        catch (IOException | JSONException e) 
        {
            message = "Failed loading JIRA connection data! No JIRA connection available!";
            CommonUtils.displayErrorMessage(message);
        }
        
        // On success the empty message clears any earlier error; on failure the text shown in the
        // dialog is kept for getErrorMessage.
        setErrorMessage(message);
    } 
}
