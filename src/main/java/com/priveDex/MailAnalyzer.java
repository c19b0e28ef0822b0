/*
 * Scans a mail account for unsubscribe options on its own thread: it downloads detection rules,
 * compiles them into regex patterns, fetches message headers, flags senders whose domain the
 * blacklist lookup matches, reads unsubscribe headers, then fetches bodies only for messages still
 * unresolved and searches them for an unsubscribe address or link. Control moves from stage to
 * stage through MailFetcher callbacks, where a negative first argument means a fetch finished and
 * the data is the fetched list. Each email's MailAnalysisResultObject is filled in place as it
 * passes the stages, while the progress base, the stage timer and the ScanStats counters are
 * shared across them. Progress goes to the CallBack as a percentage, and -1 is sent either when
 * the scan finishes or when rules fail to load and no Activity is set.
 */
package com.priveDex;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.priveDex.content.MailFetcher;
import com.priveDex.content.objects.DetectionRules;
import com.priveDex.content.objects.EmailAccountObject;
import com.priveDex.content.objects.EmailObject;
import com.priveDex.content.objects.MailAnalysisResultObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class MailAnalyzer extends Thread {

    public static final String ANALYZER_EXTRA = "analayzer_extra";
    String debugTag = "Mail Scanner Engine";
    /**
     * Progress base of the current stage: 5 after rules load, 30 after headers arrive, 50 after
     * header analysis, 80 after bodies arrive; per-item progress is added on top of it.
     */
    private int mProgressValue = 0;
    private ScanStats mStats = new ScanStats();
    /**
     * Mail related strings for headers
     */
    public static final String UnsubscribeHeader = "List-Unsubscribe";
    public static final String XUnsubscribeWeb = "X-Unsubscribe-Web";
    public static final String XUnsubscribeMail = "X-Unsubscribe-email";
    private List<MailAnalysisResultObject> mResult = new ArrayList<MailAnalysisResultObject>();
    private Activity mActivity;
    private EmailAccountObject mAccount;
    private MailFetcher mMailFetcher;
    private List<EmailObject> mEmails;
    private CallBack mProgress;
    /**
     * Incremented by blacklist tasks from pool threads, so it is only changed while holding the
     * lock on the enclosing MailAnalyzer.
     */
    private int mBlacklistScannedCount = 0;
    /**
     * Set by cancelTask and checked before fetching, after each header analysis and before each
     * body analysis; the loops return early and no final -1 is sent.
     */
    private boolean mThreadIsInterrupting;
    /**
     * These lists are filled once by compilePatterns from the downloaded rules, and every pattern
     * is case-insensitive.
     */
    private List<Pattern> mSubjectFilters = new ArrayList<Pattern>();
    private List<Pattern> mUnsubTextResultsPatterns = new ArrayList<Pattern>();
    private List<Pattern> mSubmitButtonValuePatterns = new ArrayList<Pattern>();
    private List<Pattern> mSearchPatterns = new ArrayList<Pattern>();
    private List<Pattern> mMailtoPatterns = new ArrayList<Pattern>();
    private List<Pattern> mMailtoLinkContentPatterns = new ArrayList<Pattern>();
    private List<Pattern> mLinkContentPatterns = new ArrayList<Pattern>();
    private List<Pattern> mSearchLinkPatterns = new ArrayList<Pattern>();
    private boolean mIsOnDemandScan;
    private boolean mIsBatchScan;
    /**
     * Start time of the current stage; each stage subtracts it to record its duration in
     * UnlistrApp and then resets it for the next stage.
     */
    public Date time;

    /**
     * With a null Activity a rules download failure is reported as progress -1 instead of an error
     * dialog.
     */
    public MailAnalyzer(boolean onDemand, boolean batchScan, Activity a, EmailAccountObject account, CallBack cback) {
        super("MailAnalyzerThread");
        mActivity = a;
        mAccount = account;
        mProgress = cback;
        mIsOnDemandScan = onDemand;
        mIsBatchScan = batchScan;
    }

    public MailAnalyzer(boolean onDemand, boolean batchScan, EmailAccountObject account, CallBack cback) {
        this(onDemand, batchScan, null, account, cback);
    }

    /**
     * Uses the pattern's own flags and find(), so a match anywhere in the input counts, not only a
     * match of the whole string.
     */
    public static boolean isMatchCompiledPattern(Pattern p, String input) {
        Matcher m = p.matcher(input);
        return m.find();
    }

    /**
     * Compiles the pattern on every call, always case-insensitive; the compiled variant avoids
     * that cost for patterns used repeatedly.
     */
    public static boolean isMatchPattern(String pattern, String input) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        return m.find();
    }

    /**
     * toMatchResult takes a snapshot of each match, so the returned groups and offsets stay valid
     * after the matcher moves on; an input with no match gives an empty list.
     */
    public static List<MatchResult> matchCompiledPattern(Pattern p, String input) {
        List<MatchResult> result = new ArrayList<MatchResult>();
        Matcher m = p.matcher(input);
        while (m.find()) {
            MatchResult matchResult = m.toMatchResult();
            result.add(matchResult);
        }
        return result;
    }

    public static List<MatchResult> matchPattern(String pattern, String input) {
        List<MatchResult> result = new ArrayList<MatchResult>();
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            MatchResult matchResult = m.toMatchResult();
            result.add(matchResult);
        }
        return result;
    }

    /**
     * The fetcher is interrupted only if fetchEmails has already created it; otherwise only the
     * flag stops later stages.
     */
    public void cancelTask() {
        mThreadIsInterrupting = true;
        if (mMailFetcher != null)
            mMailFetcher.interrupt();
    }

    public List<EmailObject> getEmails() {
        return mEmails;
    }

    @Override
    public void run() {
        try {
            Log.i(debugTag, "Started");
            MailFetcher.badFlag = false;
            UnlistrApp.isScanning = true;

            fetchDetectionRules();
            UnlistrApp.isScanning = false;
        } catch (CancelException ce) {
            Log.i(debugTag, "Aborted");
            UnlistrApp.isScanning = false;
        }


    }

    private DetectionRules mRules;

    /**
     * Any exception from the rules download ends the scan here; patterns are compiled and the
     * header fetch started only after a successful download.
     */
    void fetchDetectionRules() throws CancelException {
        mRules = new DetectionRules();

        mRules.setUrl("https://analyzer-rules.example/download/RegexSettings.xml");
        try {
            mRules.fetchRules();
            mProgressValue = 5;
            mProgress.call(mProgressValue, null);
        } catch (Exception e) {
            // Without an Activity the failure goes to the callback as -1; with one, an error
            // dialog is shown on the UI thread and closing it finishes the Activity.
            UnlistrApp.isScanning = false;
            if (mActivity == null) {
                mProgress.call(-1, null);
                return;
            }
            final DialogBuilder dbuilder = new DialogBuilder();
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    dbuilder.showMessageDialog(mActivity, "Error", mActivity.getString(R.string.network_problem), new CallBack() {
                        @Override
                        public void call(int i, Object data) {
                            mActivity.finish();
                        }
                    });
                }
            });

            return;
        }
        // Starts the timer that the header fetch callback reads to record fetchHeaders.
        time = new Date();
        // Pattern.compile is outside the try, so a rule string with invalid regex syntax throws
        // PatternSyntaxException from here rather than taking the network-error path.
        compilePatterns();
        if (!mThreadIsInterrupting)
            fetchEmails();
    }

    void fetchEmails() throws CancelException {
        // The fetcher reports i as fetch progress; a negative i means the header fetch finished,
        // data holds the fetched EmailObject list, and the blacklist and header stages then run
        // inside this callback.
        mMailFetcher = new MailFetcher(mAccount, new CallBack() {
            @Override
            public void call(int i, Object data) {
                if (i < 0) {
                    UnlistrApp.fetchHeaders = (new Date().getTime()) - time.getTime();
                    time = new Date();
                    mProgressValue = 30;
                    mProgress.call(mProgressValue, null);
                    mEmails = (List<EmailObject>) data;
                    Log.i(debugTag, "Starting blacklist scanner");
                    blacklistScanner();
                    try {
                        Log.i(debugTag, "Starting header scanner");
                        startHeaderScan();
                        return;
                    } catch (CancelException e1) {
                        Log.i(debugTag, "Aborted");
                        UnlistrApp.isScanning = false;
                    }
                }
                // progress while fetching headers
                mProgress.call(mProgressValue + (i / 4), null);
            }
        });

        List<String> selectedfolders;
        int messageLimit;
        // An on-demand scan uses the account's selected folders and message count; a scheduled
        // scan uses its scheduled folders with a limit of 100.
        if (mIsOnDemandScan) {
            selectedfolders = mAccount.getSelectedFolders();
            messageLimit = mAccount.getEmailToScan();
        } else {
            selectedfolders = mAccount.getScheduledFolders();
            messageLimit = 100;
        }

        // A batch scan forces the limit to 100 whichever folder set was chosen.
        if (mIsBatchScan) {
            messageLimit = 100;
        }
        mMailFetcher.startHeaderFetch(selectedfolders, messageLimit);
    }

    /**
     * Runs after blacklistScanner, so blacklisted emails are counted and skipped in
     * headerAnalyzer; emails with a fetch problem are skipped in both loops.
     */
    void startHeaderScan() throws CancelException {
        int localProgress = 0;
        for (int i = 0; i < mEmails.size(); i++) {
            if (!mEmails.get(i).hasFetchProblem) {
                headerAnalyzer(mEmails.get(i));
                if (mThreadIsInterrupting) {
                    return;
                }
                // Maps the loop position onto 30 to 50; for example with 200 emails, i = 100 gives
                // 50 percent locally and reports 30 + 10 = 40.
                localProgress = (i * 100) / mEmails.size();
                mProgress.call(mProgressValue + (localProgress / 5), null);
            }
        }

        mProgressValue = 50;
        List<EmailObject> bodyScanList = new ArrayList<EmailObject>();
        for (int i = 0; i < mEmails.size(); i++) {
            if (!mEmails.get(i).hasFetchProblem) {
                MailAnalysisResultObject result = mEmails.get(i).result;
                // Only emails that the header stage left unresolved (no unsubscribe response, not
                // skipped, not blacklisted, no address or URL found) have their bodies fetched.
                if (!result.containsUnsubscribeResponse && !result.shouldBeSkipped && !result.isBlackListed && result.autoUnsubscribeEmail == null && result.autoUnsubscribeUrl == null) {
                    bodyScanList.add(mEmails.get(i));
                    mStats.endedOnHeaderStageCount++;
                }
            }
        }

        UnlistrApp.processHeaders = (new Date().getTime()) - time.getTime();

        time = new Date();

        // A negative i again marks completion, with data holding the fetched bodies; other values
        // of i move progress from 50 toward 80, for example i = 66 reports 50 + 20 = 70.
        mMailFetcher.startMessageFetch(bodyScanList, new CallBack() {
            @Override
            public void call(int i, Object data) {
                if (i < 0) {
                    mProgressValue = 80;
                    mProgress.call(80, null);
                    // The fetched body objects replace their header-stage entries, so
                    // startBodyScan walks the full list and bodyAnalyzer returns at once for
                    // emails the header stage already resolved.
                    updateList(mEmails, (List<EmailObject>) data);
                    UnlistrApp.fetchMessages = (new Date().getTime()) - time.getTime();
                    time = new Date();
                    startBodyScan(mEmails);
                    return;
                }

                mProgress.call((int) (mProgressValue + (i / 3.3)), null);
            }
        });
    }

    /**
     * Maps progress onto 80 to 100 using the size of mEmails; for example with 50 emails, i = 25
     * reports 80 + 10 = 90.
     */
    void startBodyScan(List<EmailObject> list) {
        for (int i = 0; i < list.size(); i++) {
            if (mThreadIsInterrupting) {
                return;
            }

            bodyAnalyzer(list.get(i));

            int localProgress = (i * 100) / mEmails.size();
            mProgress.call(mProgressValue + (localProgress / 5), null);
        }

        UnlistrApp.processMessages = (new Date().getTime()) - time.getTime();
        // The final -1 is sent only if the scan was not cancelled, so after cancelTask the
        // callback never gets a completion signal from here.
        if (!mThreadIsInterrupting) {
            Log.i(debugTag, "Finished");
            UnlistrApp.isScanning = false;
            mProgress.call(-1, null);
        }
    }

    /**
     * Replaces entries of list with fetched bodies from fetchedList. Entries are matched by uidl
     * ignoring case when the existing entry has one, otherwise by id. Entries with a fetch problem
     * are not merged, so the header-stage object stays.
     */
    void updateList(List<EmailObject> list, List<EmailObject> fetchedList) {
        for (int i = 0; i < fetchedList.size(); i++) {
            if (!fetchedList.get(i).hasFetchProblem) {
                // The inner loop does not stop at a match, so every existing entry with an equal
                // uidl, or an equal id when its uidl is null, is replaced by the same fetched
                // object.
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).uidl != null) {
                        if (fetchedList.get(i).uidl.equalsIgnoreCase(list.get(j).uidl)) {
                            list.set(j, fetchedList.get(i));
                        }
                    } else if (fetchedList.get(i).id == list.get(j).id) {
                        list.set(j, fetchedList.get(i));
                    }
                }

            }
        }
    }

    /**
     * Returns true when the email has any CC recipients, and headerAnalyzer then marks the email
     * as skipped.
     */
    boolean noCCRule(EmailObject email, MailAnalysisResultObject result) {
        return email.numOfCC > 0;
    }

    /**
     * True when any subject filter is found anywhere in the subject; filters are tried in rule
     * order and the first match ends the search.
     */
    boolean subjectFilterRule(EmailObject email, MailAnalysisResultObject result) {
        for (int i = 0; i < mSubjectFilters.size(); i++) {
            if (isMatchCompiledPattern(mSubjectFilters.get(i), email.subject)) {
                return true;
            }
        }
        return false;
    }


    private Pattern mUnsubscribeHeaderPattern;
    private Pattern mMailToPattern;
    /**
     * Matches any opening or closing tag whose name is not exactly a, lazily up to the next
     * closing bracket, so removing its matches leaves the text with only anchor tags.
     */
    static final String noATagRegExp = "<(?!\\/?a(?=>|\\s.*>))\\/?.*?>";
    /**
     * Matches any tag lazily, including tags that span line breaks.
     */
    static final String tagRegExp = "<(.|\n)*?>";
    static final String headerLinkRegexp = "<((http|https)://[^\\s>]*)";
    private Pattern mLinkTaggedPattern;
    private Pattern mLinkPattern;
    private Pattern mHeaderLinkPattern;

    /**
     * Requires mRules to be loaded; the lists are appended to and never cleared, so each call adds
     * another copy of every rule pattern.
     */
    public void compilePatterns() {
        mUnsubscribeHeaderPattern = Pattern.compile(UnsubscribeHeader, Pattern.CASE_INSENSITIVE);
        mMailToPattern = Pattern.compile(mRules.getMailTo(), Pattern.CASE_INSENSITIVE);
        mLinkTaggedPattern = Pattern.compile(mRules.getLinkTagged(), Pattern.CASE_INSENSITIVE);
        mLinkPattern = Pattern.compile(mRules.getLink(), Pattern.CASE_INSENSITIVE);
        mHeaderLinkPattern = Pattern.compile(headerLinkRegexp, Pattern.CASE_INSENSITIVE);

        for (int i = 0; i < mRules.getSubjectFilters().size(); i++) {
            mSubjectFilters.add(Pattern.compile(mRules.getSubjectFilters().get(i), Pattern.CASE_INSENSITIVE));
        }

        for (int i = 0; i < mRules.getUnsubscribeResultPatterns().size(); i++) {
            mUnsubTextResultsPatterns.add(Pattern.compile(mRules.getUnsubscribeResultPatterns().get(i), Pattern.CASE_INSENSITIVE));
        }

        for (int i = 0; i < mRules.getSearchPatterns().size(); i++) {
            mSearchPatterns.add(Pattern.compile(mRules.getSearchPatterns().get(i), Pattern.CASE_INSENSITIVE));
        }

        for (int i = 0; i < mRules.getMailtoBodyPatterns().size(); i++) {
            mMailtoPatterns.add(Pattern.compile(mRules.getMailtoBodyPatterns().get(i), Pattern.CASE_INSENSITIVE));
        }

        for (int i = 0; i < mRules.getLinkContent().size(); i++) {
            mLinkContentPatterns.add(Pattern.compile(mRules.getLinkContent().get(i), Pattern.CASE_INSENSITIVE));
        }

        for (int i = 0; i < mRules.getSearchLinkPatterns().size(); i++) {
            mSearchLinkPatterns.add(Pattern.compile(mRules.getSearchLinkPatterns().get(i), Pattern.CASE_INSENSITIVE));
        }
        for (int i = 0; i < mRules.getMailtoLinkContentPatterns().size(); i++) {
            mMailtoLinkContentPatterns.add(Pattern.compile(mRules.getMailtoLinkContentPatterns().get(i), Pattern.CASE_INSENSITIVE));
        }

    }

    /**
     * HTML entities are decoded before matching; only the first match is used, and the lowercase
     * prefix "mailto:" is removed with a case-sensitive replace. A null input returns null, and so
     * does an input with no match.
     */
    String extractEmail(String input, DetectionRules rules) {
        String result = null;
        if (input != null) {
            input = StringEscapeUtils.unescapeHtml4(input);
            List<MatchResult> matches = matchCompiledPattern(mMailToPattern, input);
            if (matches.size() != 0) {
                MatchResult mr = matches.get(0);
                result = mr.group();
                result = result.replace("mailto:", "");
            }
        }
        return result;
    }

    /**
     * Takes the first tagged-link match in the decoded input and cuts it at the first quote or
     * space; a null input or no match gives null.
     */
    String extractLink(String input, DetectionRules rules) {
        String result = null;
        if (input != null) {
            input = StringEscapeUtils.unescapeHtml4(input);
            List<MatchResult> matches = matchCompiledPattern(mLinkTaggedPattern, input);
            if (matches.size() != 0) {
                MatchResult mr = matches.get(0);
                result = mr.group();
                result = cutUrl(result);
            }
        }
        return result;
    }

    /**
     * Returns group 1 of the first header link match, the URL without its opening bracket, then
     * cut at the first quote or space.
     */
    String extractHeaderLink(String input) {
        String result = null;
        if (input != null) {
            input = StringEscapeUtils.unescapeHtml4(input);

            List<MatchResult> matches = matchCompiledPattern(mHeaderLinkPattern, input);
            if (matches.size() != 0) {
                MatchResult mr = matches.get(0);
                result = mr.group(1);
                result = cutUrl(result);
            }
        }
        return result;
    }



    /**
     * Mutates and returns the same result object; a null mailTo leaves it unchanged.
     */
    MailAnalysisResultObject processMailTo(String mailTo, MailAnalysisResultObject result) {

        if (mailTo != null) {
            int index = mailTo.indexOf("\"");
            if (index > 0) {
                mailTo = mailTo.substring(0, index);
            }
            mailTo = mailTo.replaceAll("(?i)mailto:", "");
            try {
                if (mailTo.contains("?") || mailTo.contains("&")) {
                    String[] parts = mailTo.split("&|\\?");
                    if (parts != null) {
                        result.autoUnsubscribeEmail = parts[0];
                        for (int i = 1; i < parts.length; i++) {
                            if (parts[i].toLowerCase().contains("subject=")) {
                                result.subject = parts[i].replaceAll("(?i)subject=", "");
                            }
                            // cc is matched with startsWith, so a bcc= part does not also set cc;
                            // subject, bcc and body use contains, so a later matching part
                            // overwrites an earlier one.
                            if (parts[i].toLowerCase().startsWith("cc=")) {
                                result.cc = parts[i].replaceAll("(?i)cc=", "");
                            }
                            if (parts[i].toLowerCase().contains("bcc=")) {
                                result.bcc = parts[i].replaceAll("(?i)bcc=", "");
                            }
                            if (parts[i].toLowerCase().contains("body=")) {
                                result.body = parts[i].replaceAll("(?i)body=", "");
                            }
                        }
                    }
                } else {
                    result.autoUnsubscribeEmail = mailTo;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * The pattern argument is not used; the method returns the first line whose text contains the
     * List-Unsubscribe header name and also a mailto or tagged-link match, or null when none does.
     */
    String findHeaderItem(String pattern, String input) {
        String[] segments = input.split("\\r?\\n");
        for (int i = 0; i < segments.length; i++) {
            if (isMatchCompiledPattern(mUnsubscribeHeaderPattern, segments[i])) {
                String line = segments[i];
                if (isMatchCompiledPattern(mMailToPattern, line) || isMatchCompiledPattern(mLinkTaggedPattern, line)) {
                    return segments[i];
                }
            }
        }
        return null;
    }

    /**
     * One task per email runs on a pool of 16 threads; shutdown lets the queued tasks finish, and
     * awaitTermination blocks for at most three minutes, so tasks still running after that limit
     * can keep going once this method returns.
     */
    void blacklistScanner() {
        ExecutorService threadPool = Executors.newFixedThreadPool(16);

        for (int i = 0; i < mEmails.size(); i++) {
            EmailObject email = mEmails.get(i);
            threadPool.submit(new BlackListCheckTask(email, i, mEmails));
        }

        try {
            threadPool.shutdown();
            threadPool.awaitTermination(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public class BlackListCheckTask implements Runnable {
        private EmailObject email;
        private int index;
        List<EmailObject> list;

        public BlackListCheckTask(EmailObject email, int index, List<EmailObject> list) {
            this.email = email;
            this.index = index;
            this.list = list;
        }

        @Override
        public void run() {
            String[] segments = email.fromAddress.split("@");
            if (segments != null || segments.length > 0) {
                String host = segments[segments.length - 1];
                if (BlackListLookup.checkHost(host)) {
                    email.result.isBlackListed = true;
                } else {
                    email.result.isBlackListed = false;
                }
                // The count and the shared list are changed under the lock on the enclosing
                // analyzer, so concurrent tasks do not interleave their list writes.
                synchronized (MailAnalyzer.this) {
                    mBlacklistScannedCount++;
                    list.set(index, email);
                }
                Log.i("blacklist", " done scanning: " + email.fromAddress + " : " + email.subject);
            }
        }
    }


    /**
     * Runs in a fixed order: blacklisted emails stop first, then emails with CC recipients are
     * marked skipped, and only then are unsubscribe headers read.
     */
    void headerAnalyzer(EmailObject email) {
        Log.i("ScannEngnHeaderAnalyzer", email.fromName + "/" + email.fromAddress + "/" + email.subject);
        MailAnalysisResultObject result = email.result;
        mStats.processedByHeaderAnalyzerCount++;
        if (email.result.isBlackListed) {
            mStats.blacklistCount++;
            return;
        }
        if (noCCRule(email, result)) {
            result.shouldBeSkipped = true;
            mStats.noCCCount++;
            return;
        }

        String headerUnsubscribeValue = email.ckEmail.getHeaderField(UnsubscribeHeader);
        String xWebHeader = email.ckEmail.getHeaderField(XUnsubscribeWeb);
        String xMailHeader = email.ckEmail.getHeaderField(XUnsubscribeMail);

        // When List-Unsubscribe is missing, the X-Unsubscribe headers are not consulted at all.
        if (headerUnsubscribeValue == null) {
            mStats.emptyHeaderCount++;
        } else {
            String mailTo = extractEmail(headerUnsubscribeValue, mRules);
            result = processMailTo(mailTo, result);
            result.autoUnsubscribeUrl = extractHeaderLink(headerUnsubscribeValue);
            // The X-Unsubscribe-Web header is used only when List-Unsubscribe gave no URL, and the
            // X-Unsubscribe-email header only when no address was found, and each fallback that
            // yields a value is counted.
            if (result.autoUnsubscribeUrl == null) {
                result.autoUnsubscribeUrl = extractHeaderLink(xWebHeader);
                if (result.autoUnsubscribeUrl != null) {
                    mStats.xWebheaderCount++;
                }
            }
            if (result.autoUnsubscribeEmail == null) {
                result.autoUnsubscribeEmail = extractEmail(xMailHeader, mRules);
                if (result.autoUnsubscribeEmail != null) {
                    mStats.xMailHeaderCount++;
                }
            }

            // A subject filter match skips the email only when neither an address nor a URL was
            // found in the headers.
            if (subjectFilterRule(email, result) && result.autoUnsubscribeEmail == null && result.autoUnsubscribeUrl == null) {
                result.shouldBeSkipped = true;
                mStats.subjectFilteredCount++;
            }
        }
    }

    /**
     * Offsets are those of the raw match in the body, start inclusive and end exclusive, while URL
     * is the match cut at its first quote or space.
     */
    class LinkInfo {
        public String URL;
        public int startindex;
        public int endindex;
    }


    /**
     * Collects every link pattern match in body order; an exception while building one entry drops
     * only that entry.
     */
    List<LinkInfo> getAllLinks(String text, DetectionRules rules) {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        List<MatchResult> matches = matchCompiledPattern(mLinkPattern, text);
        for (int i = 0; i < matches.size(); i++) {
            try {
                MatchResult match = matches.get(i);
                LinkInfo lInfo = new LinkInfo();
                lInfo.URL = cutUrl(match.group());
                lInfo.startindex = match.start();
                lInfo.endindex = match.end();
                links.add(lInfo);
            } catch (Exception e) {
            }
        }

        return links;
    }

    String cutUrl(String url) {
        int lastQuote = (url.indexOf("\"") >= 0) ? url.indexOf("\"") : -1;
        int lastSpace = (url.indexOf(" ") >= 0) ? url.indexOf(" ") : -1;
        if (lastQuote < 0 && lastSpace < 0) {
            //do nothing
        } else if (lastQuote < 0) {
            url = url.substring(0, lastSpace);
        } else if (lastSpace < 0) {
            url = url.substring(0, lastQuote);
        } else {
            int min = Math.min(lastQuote, lastSpace);
            url = url.substring(0, min);
        }
        return url;
    }

    /**
     * Links are checked in body order and the patterns for each link in rule order, so the
     * earliest link matching any content pattern wins.
     */
    String findUnsubscribeLink(List<LinkInfo> links, DetectionRules rules) {
        for (int i = 0; i < links.size(); i++) {
            for (int j = 0; j < mLinkContentPatterns.size(); j++) {
                if (isMatchCompiledPattern(mLinkContentPatterns.get(j), links.get(i).URL)) {
                    return links.get(i).URL;
                }
            }
        }
        return null;
    }

    /**
     * Finds the nearest link that starts after endIndex
     */
    String findUrlInRange(List<LinkInfo> links, int endIndex) {
        LinkInfo minLink = null;
        for (int i = 0; i < links.size(); i++) {
            LinkInfo cur = links.get(i);
            // Only links starting strictly after endIndex count; for example links at 10, 40 and
            // 25 with endIndex 20 give the one at 25, and on equal starts the first one found is
            // kept.
            if (cur.startindex > endIndex) {
                if (minLink == null) {
                    minLink = cur;
                }
                if (cur.startindex < minLink.startindex) {
                    minLink = cur;
                }
            }
        }

        return minLink != null ? minLink.URL : null;
    }

    /**
     * Returns the end offsets of every match, grouped by pattern in rule order and not sorted by
     * position.
     */
    List<Integer> searchForPatterns(String text, DetectionRules rules) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < mSearchLinkPatterns.size(); i++) {
            List<MatchResult> textmatches = matchCompiledPattern(mSearchLinkPatterns.get(i), text);
            for (int j = 0; j < textmatches.size(); j++) {
                result.add(textmatches.get(j).end());
            }
        }
        return result;
    }

    /**
     * Offsets are tried in the order searchForPatterns returns them, and the first offset with any
     * later link decides the result.
     */
    String findSearchLinkPatterns(String text, DetectionRules rules, List<LinkInfo> links) {
        List<Integer> textmatches = searchForPatterns(text, rules);
        for (int i = 0; i < textmatches.size(); i++) {
            String url = findUrlInRange(links, textmatches.get(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }


    String findSearchPatterns(String text, DetectionRules rules, boolean isHttpLinks) {
        List<Pattern> patterns;
        if (isHttpLinks)
            patterns = mSearchPatterns;
        else
            patterns = mMailtoPatterns;

        // The first pass runs on text that keeps only anchor tags, so patterns can see link
        // markup; the second pass removes all remaining tags and tries the same patterns on plain
        // text.
        String onlyATags = text.replaceAll(noATagRegExp, "");
        for (int i = 0; i < patterns.size(); i++) {
            List<MatchResult> matches = matchCompiledPattern(patterns.get(i), onlyATags);
            if (matches.size() > 0) {
                // The first pattern that matches decides: its match text goes to extractLink or
                // extractEmail, and that result is returned even when null, without trying later
                // patterns.
                return isHttpLinks ? extractLink(matches.get(0).group(), rules) : extractEmail(matches.get(0).group(), rules);
            }
        }
        String noATags = onlyATags.replaceAll(tagRegExp, "");
        for (int i = 0; i < patterns.size(); i++) {
            List<MatchResult> matches = matchCompiledPattern(patterns.get(i), noATags);
            if (matches.size() > 0) {
                return isHttpLinks ? extractLink(matches.get(0).group(), rules) : extractEmail(matches.get(0).group(), rules);
            }
        }

        return null;
    }


    boolean containsUnsubscribeResponse(String text, DetectionRules rules) {
        for (int i = 0; i < mUnsubTextResultsPatterns.size(); i++) {
            if (isMatchCompiledPattern(mUnsubTextResultsPatterns.get(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks all MailTo links in the body and returns the first one with Unsubscribe link content
     */
    String findMailToLinkContent(String body) {
        List<MatchResult> mailToLinks = matchCompiledPattern(mMailToPattern, body);
        for (int i = 0; i < mailToLinks.size(); i++) {
            for (int j = 0; j < mMailtoLinkContentPatterns.size(); j++) {
                if (isMatchCompiledPattern(mMailtoLinkContentPatterns.get(j), mailToLinks.get(i).group())) {
                    return mailToLinks.get(i).group();
                }
            }
        }
        return null;
    }


    /**
     * Every reply pattern is tried, so when several match, the last matching subject pattern and
     * the last matching body pattern set the text; any match makes the sender the reply address.
     */
    private boolean matchResponse(String text, EmailObject email) {
        boolean result = false;
        List<DetectionRules.ReplySubjectPattern> patterns = mRules.getReplyPatterns();
        for (int i = 0; i < patterns.size(); i++) {
            DetectionRules.ReplySubjectPattern currentInfo = patterns.get(i);
            Pattern currentPattern = patterns.get(i).getPattern();
            List<MatchResult> matches = matchCompiledPattern(currentPattern, text);
            if (matches.size() > 0) {
                if (currentInfo.isSubject) {
                    email.result.subject = currentInfo.text;
                    result = true;
                } else {
                    email.result.body = currentInfo.text;
                    result = true;
                }
            }
        }
        if (result) {
            email.result.autoUnsubscribeEmail = email.fromAddress;
        }

        return result;
    }

    /**
     * Only the quote entity is decoded, so quoted attribute values end at a literal quote, which
     * cutUrl and processMailTo cut on.
     */
    private void preProcessText(EmailObject email) {
        if (email.body != null) {
            email.body = email.body.replace("&quot;", "\"");
        }
    }

    /**
     * Emails already given an address or URL at the header stage return at once; otherwise the
     * body checks run in a fixed order and the first one that finds something ends the analysis.
     */
    void bodyAnalyzer(EmailObject email) {
        preProcessText(email);
        if (email.result.autoUnsubscribeEmail != null && !TextUtils.isEmpty(email.result.autoUnsubscribeEmail) ||
                (email.result.autoUnsubscribeUrl != null && !TextUtils.isEmpty(email.result.autoUnsubscribeUrl))) {
            return;
        }
        if (email.body == null) {
            Log.i("bodyAnalyzer", "Null message body detected");
            return;
        }
        MailAnalysisResultObject result = email.result;
        mStats.processedByBodyAnalyzerCount++;
        // A body that already reads as an unsubscribe confirmation is only flagged, and no address
        // or link is searched for.
        if (containsUnsubscribeResponse(email.body, mRules)) {
            result.containsUnsubscribeResponse = true;
            return;
        }
        if (matchResponse(email.body, email)) {
            //email is handled in matchResponse
            return;
        }
        // Mailto search patterns come before link search patterns, so a body offering both gives
        // an address; linkPatternCount counts either kind.
        String foundMailToPattern = findSearchPatterns(email.body, mRules, false);
        if (foundMailToPattern != null) {
            result = processMailTo(foundMailToPattern, result);
            mStats.linkPatternCount++;
            return;
        }

        // The matched text still carries its mailto prefix, which processMailTo removes.
        String foundMailToContentLink = findMailToLinkContent(email.body);
        if (foundMailToContentLink != null) {
            result = processMailTo(foundMailToContentLink, result);
            return;
        }

        String foundLinkPattern = findSearchPatterns(email.body, mRules, true);
        if (foundLinkPattern != null) {
            result.autoUnsubscribeUrl = foundLinkPattern;
            mStats.linkPatternCount++;
            return;
        }


        // The link list is built once and used both for the content check and for the nearest link
        // after a search phrase.
        List<LinkInfo> links = getAllLinks(email.body, mRules);
        String foundLinkContent = findUnsubscribeLink(links, mRules);
        if (foundLinkContent != null) {
            result.autoUnsubscribeUrl = foundLinkContent;
            mStats.linkContentCount++;
            return;
        }

        String foundNearLink = findSearchLinkPatterns(email.body, mRules, links);
        if (foundNearLink != null) {
            result.autoUnsubscribeUrl = foundNearLink;
            mStats.linkNearCount++;
            return;
        }
    }

    /**
     * Per-scan counters for each outcome of the header and body stages; they are kept in memory
     * only and no other shown code reads them.
     */
    public class ScanStats {
        int blacklistCount = 0;
        int noCCCount = 0;
        int subjectFilteredCount = 0;
        int emptyHeaderCount = 0;
        int processedByHeaderAnalyzerCount = 0;
        int endedOnHeaderStageCount = 0;
        int xWebheaderCount = 0;
        int xMailHeaderCount = 0;
        int linkContentCount = 0;
        int linkNearCount = 0;
        int linkPatternCount = 0;
        int processedByBodyAnalyzerCount = 0;
    }

    /**
     * Thrown to abort a scan; run and the header fetch callback catch it, log the abort and clear
     * isScanning.
     */
    public static class CancelException extends Exception {

    }

}
