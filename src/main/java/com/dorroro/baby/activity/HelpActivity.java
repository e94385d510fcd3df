/*
 * Downloads a question-and-answer XML file from the server, parses it and lists the questions;
 * tapping a question shows its answer in a dialog. A background thread fetches the file and posts
 * message 9 with the body, or 10 on failure, to mBaseHandler. handleMessage parses on 9 and shows
 * an error on 10. The SAX handler fills questionInfo and anwserInfo together, one entry per QA
 * element, so one index pairs a question with its answer. At the end of the document it hands both
 * lists to the adapter and closes the progress dialog.
 */
package com.dorroro.baby.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.adapter.HelpAdapter;
import com.dorroro.baby.sweetalert.SweetAlertDialog;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HelpActivity extends BaseActivity {
    private ListView listView;
    private TextView emptyTextView;
    private Context mContext;
    private AppInfoXMLContentHandler appInfoXMLContentHandler;

    private String httpHeader;
    /**
     * Path segment placed between the server root and the file name.
     */
    private String middleUrl = "/filefactory/issue/";
    private String url;
    private HelpAdapter adapter;
    private final String XML_HEAD = "QA";
    private final String Q_HEAD = "q";
    private final String A_HEAD = "a";

    /**
     * Parallel lists in which index i of each belongs to the same QA element; the adapter is given
     * these same list objects when it is created.
     */
    private ArrayList<String> anwserInfo = new ArrayList<String>();
    private ArrayList<String> questionInfo = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back));
        setContentView(R.layout.help);
        this.mContext = this;
        initListView();
        // The progress dialog stays up until endDocument or the failure message 10 closes it.
        showProgressDialog();
        httpHeader = getHttpHeader();
        url = httpHeader + middleUrl + "babyissue.xml";
        try {
            AppInfoDownThread downThread = new AppInfoDownThread(url,
                    mBaseHandler);
            downThread.start();
        } catch (Exception e) {

        }
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.help_listView);
        emptyTextView = (TextView) findViewById(R.id.emptyView);
        emptyTextView.setText(R.string.help_no_data);
        listView.setVerticalScrollBarEnabled(false);
        adapter = new HelpAdapter(this, questionInfo,
                anwserInfo);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
    }

    private String getHttpHeader() {
        String http = Utils.getHttpUrl(this);
        // Keeps the configured URL up to its last "Server" and also drops the one character just
        // before it; for a value of the form root + "/Server/..." the result is the root without
        // the slash. If "Server" does not occur, lastIndexOf gives -1 and substring throws.
        return http.substring(0, http.lastIndexOf("Server") - 1);
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long row) {
            // Shows the answer at the tapped position, which matches because anwserInfo is indexed
            // like the question rows.
            new SweetAlertDialog(mContext)
                    .setTitleText("小助手提醒您")
                    .setConfirmText("确定")
                    .setContentText(anwserInfo.get(position)).show();
        }

    };

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // 9 carries the downloaded body as msg.obj.
            case 9:
                Log.v("Baby", "APPINFO_SUCCESS ");
                String resultStr = (String) msg.obj;
                handleAppInfoXMLContent(resultStr);
                break;
            // 10 comes from a failed download or a failed parse: the empty view switches to the
            // error text, the same text is posted as message 100, and the progress dialog closes.
            case 10:
                emptyTextView.setText(R.string.help_error);
                listView.setEmptyView(emptyTextView);
                adapter.notifyDataSetChanged();
                mBaseHandler.obtainMessage(100, getString(R.string.help_error))
                        .sendToTarget();
                closeProgressDailog();

                break;
        }
        return false;
    }

    private void handleAppInfoXMLContent(String resultStr) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Keep external entities out of the downloaded document
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            appInfoXMLContentHandler = new AppInfoXMLContentHandler();
            xmlReader.setContentHandler(appInfoXMLContentHandler);
            // endDocument updates the list and closes the progress dialog. A parse that throws
            // before reaching it is shown as a failed download (message 10).
            xmlReader.parse(new InputSource(new StringReader(resultStr)));
        } catch (Exception e) {
            e.printStackTrace();
            mBaseHandler.obtainMessage(10).sendToTarget();
        }
    }



    /**
     * Fetches urlStr with one GET and reports through updateHandler: status 200 posts 9 with the
     * UTF-8 body, while any other status or any exception posts 10.
     */
    public class AppInfoDownThread extends Thread {
        private String urlStr;
        private Handler updateHandler;
        private String resultStr = null;

        public AppInfoDownThread(String urlStr, Handler updateHandler) {
            this.urlStr = urlStr;
            this.updateHandler = updateHandler;
        }

        @Override
        public void run() {
            super.run();
            try {
                HttpGet getMethod = new HttpGet(urlStr);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse repsonse = httpClient.execute(getMethod);
                if (repsonse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entry = repsonse.getEntity();
                    resultStr = EntityUtils.toString(entry, "utf-8");
                    updateHandler.obtainMessage(9,
                            resultStr).sendToTarget();
                } else {
                    updateHandler.obtainMessage(10)
                            .sendToTarget();
                }
            } catch (Exception e) {
                updateHandler.obtainMessage(10)
                        .sendToTarget();
            }
        }

    }

    /**
     * One element object is reused for every QA entry, so a QA without its own q or a element
     * keeps the text from the previous entry.
     */
    public class AppInfoXMLContentHandler extends DefaultHandler {
        private String tagName = null;
        private QuestionElement element = new QuestionElement();

        private String question;
        private String anwser;

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            Log.v("Baby", " tagName" + tagName + " start " + start
                    + " length" + length);
            // tagName is null between an end tag and the next start tag, so whitespace and text
            // after closing tags are dropped.
            if (tagName != null) {
                // The parser may hand one text over in several chunks; each is appended to the
                // text that startElement emptied.
                String data = new String(ch, start, length);
                // Chunks are joined in order; for example, an empty question followed by "How" and
                // then " to" becomes "How to".
                if (tagName.equals(Q_HEAD)) {
                    element.setQuestion(element.getQuestion() + data);
                } else if (tagName.equals(A_HEAD)) {
                    Log.v("Baby", " setAnswer " + data);
                    element.setAnswer(element.getAnswer() + data);
                }
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            Log.v("Baby", " endElement tagName " + localName + " tagName"
                    + tagName);
            // Each closing QA tag appends the current answer and question together, which keeps
            // both lists the same length.
            if (localName.equals(XML_HEAD)) {
                anwserInfo.add(element.getAnswer());
                Log.v("Baby", " getAnswer " + element.getAnswer());
                questionInfo.add(element.getQuestion());
            }
            tagName = null;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            // The same lists are passed to the adapter again, and the empty view is set only now,
            // so the no-data text does not appear during the download.
            adapter.setData(questionInfo, anwserInfo);
            adapter.notifyDataSetChanged();
            listView.setEmptyView(emptyTextView);
            closeProgressDailog();

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            Log.v("Baby", " startElement tagName " + localName);
            // Opening q or a empties the matching field so characters can append to it; any other
            // tag only records its name.
            tagName = localName;
            if (tagName.equals(Q_HEAD)) {
                element.setQuestion("");
            } else if (tagName.equals(A_HEAD)) {
                element.setAnswer("");
            }
        }

    }

    /**
     * Holds the question and answer text of the QA entry being parsed.
     */
    private class QuestionElement {
        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        private String question;
        private String answer;
    }
}
