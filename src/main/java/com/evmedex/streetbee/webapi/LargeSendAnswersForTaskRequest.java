/*
 * Uploads a user's answers for a reserved task to the server's sendAnswersForTask method as one
 * multipart form, posted with OkHttp on an AsyncTask instead of through AQuery. execute turns each
 * QuestionItem into an AnswerObject with getAnswerObject and adds it as part "AnswerN", plus an
 * "AnswerN-GPS" part for GPS questions, and then runs a ConnectionTask. ConnectionTask shows a
 * progress dialog, makes the call in the background, and then on the main thread parses the body
 * and hands it to jsonCallback, which turns the result code into a success flag for the listener.
 * When offline, nothing is sent and the listener is told at once.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import ru.streetbee.app.R;

@Deprecated
public class LargeSendAnswersForTaskRequest extends BaseRequest {
    /**
     * One client per instance, used by ConnectionTask for the actual call.
     */
    private final OkHttpClient client = new OkHttpClient();

    private AQuery aq;
    private Activity act;
    private Storage s;

    private static final String METHOD = "sendAnswersForTask";
    /**
     * The url is kept in a field so that onPostExecute can pass it on to jsonCallback.
     */
    private String url;

    private static final String IMGUR_CLIENT_ID = "...";
    /**
     * This JPEG type is attached to every file part, including video and audio answers.
     */
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpg");

    private LargeSendAnswersForTaskListener mListener;

    public LargeSendAnswersForTaskRequest(Activity act, View root) {
        this.act = act;
        this.aq = new AQuery(act, root);
        // The Storage instance supplies the user's last location for the GPS parts.
        this.s = Storage.getInstance(this.act);
    }

    public void setListener(LargeSendAnswersForTaskListener listen) {
        mListener = listen;
    }

    public void execute(ArrayList<QuestionItem> qustions, int reservedTaskId) {

        this.url = WebApiHelper.getApiUrl() + METHOD;
        String userId = Storage.getInstance(act).getUser().getUserId();
        String deviceId = DeviceCapabilities.getDeviceId(act);

        // The three fixed fields go in first. A null media type gives parts with no content type,
        // and the task id is sent as its decimal text.
        MultipartBuilder mb = new MultipartBuilder()

                .type(MultipartBuilder.FORM).
                        addPart(Headers.of(
                                "Content-Disposition", "form-data; name=\"deviceID\""),
                                RequestBody.create(null, deviceId))

                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"userID\""),
                        RequestBody.create(null, userId))

                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"reservedTaskId\""),
                        RequestBody.create(null, "" + reservedTaskId));


        for (int i = 0; i < qustions.size(); i++) {
            QuestionItem qItem = qustions.get(i);
            AnswerObject obj = getAnswerObject(qItem);
            // Numbering follows the position in the list, starting at 1. If the second answer has
            // no value, the parts are Answer1 and Answer3, with no Answer2.
            String answerIdName = "Answer" + (i + 1);


            // File answers are attached as file parts, the values built for the other question
            // types as plain parts; an answer with no value is left out.
            if (obj.isFile) {
                File f = (File) obj.object;
                // The file part carries the file's own name as its filename.
                mb.addPart(Headers.of(
                        "Content-Disposition",
                        "form-data; name=\"" + answerIdName + "\"; filename=\"" + f.getName() + "\""),
                        RequestBody.create(MEDIA_TYPE_JPEG, f));
            } else if (obj.object != null) {
                mb.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + answerIdName + "\""),
                        RequestBody.create(null, obj.object.toString()));
            }

            if (qItem.isGps()) {
                // The GPS value is "latitude,longitude" of the user's last known location at send
                // time, not at the time the question was answered.
                String gps = s.getUser().getLastLocation().getLatitude() + "," + s.getUser().getLastLocation().getLongitude();
                mb.addPart(Headers.of(
                        "Content-Disposition",
                        "form-data; name=\"" + answerIdName + "-GPS" + "\""), RequestBody.create(null, gps));
            }
        }

        // The whole request is built before connectivity is checked, so an offline call still does
        // this work.
        RequestBody requestBody = mb.build();

        Request request = new Request.Builder()
                .url(this.url)
                .post(requestBody)
                .build();

        Log.d("Requst", request.toString());

        if (Utils.isOnLine(act)) {
            ProgressDialog dialog = Utils.getProgressDialog(act);
            // Passing true makes onPreExecute show a progress dialog of its own.
            ConnectionTask task = new ConnectionTask(true);
            task.execute(request);
        } else {
            if (mListener != null) {
                mListener.loadingCompleted(false, act.getString(R.string.no_internet_worning));
            }
        }
    }

    /**
     * Converts one answer into either a File or a value whose toString becomes the part's text. A
     * null item gives an empty result: a null object and isFile false. An exception while reading
     * the response is caught and printed, and whatever was set before it stays in the result.
     */
    private AnswerObject getAnswerObject(QuestionItem item) {
        AnswerObject result = new AnswerObject();

        if (item != null) {
            try {
                switch (item.getQustionType()) {
                    case checkbox:
                        // The Boolean is later sent as the text "true" or "false".
                        if (item.getUserResponse().isSelected) {
                            result.object = true;
                        } else {
                            result.object = false;
                        }
                        break;
                    case choice:
                        // This sends the zero-based index of the selected option, so with options
                        // [a, b*, c] it sends 1. If several options are selected, the last one
                        // wins. If none is selected, the object stays null and no part is sent.
                        int selectedId = 0;
                        for (Answer answer : item.getOptions()) {
                            if (answer.isSelected) {
                                result.object = selectedId;
                            }
                            selectedId++;
                        }
                        break;
                    case multiple:
                        int selectedMId = 0;
                        // The selected zero-based indexes are joined with commas, so the second
                        // and fourth options give "1,3". If nothing is selected the result is "",
                        // which is not null, so an empty part is still sent.
                        String res = "";
                        for (Answer answer : item.getOptions()) {
                            if (answer.isSelected) {
                                if (res.isEmpty()) {
                                    res = "" + selectedMId;
                                } else {
                                    res += "," + selectedMId;
                                }
                            }
                            selectedMId++;
                        }
                        result.object = res;
                        break;
                    case number:
                        result.object = Utils.floatFmt(item.getUserResponse().number);
                        break;
                    case text:
                        result.object = item.getUserResponse().text;
                        break;
                    case photo:
                        // The form has one part per answer, so the first photo is sent.
                        result.object = new File(item.getUserResponse().photoObject.get(0));
                        result.isFile = true;
                        break;
                    case video:
                        // isFile is set before the File is built, so it stays true even if
                        // building the File fails.
                        result.isFile = true;
                        result.object = new File(item.getUserResponse().videoPath);
                        break;
                    case audio:
                        result.isFile = true;
                        result.object = new File(item.getUserResponse().audioPath);
                        break;
                    case location:
                        // The location is sent as "lat,lon" from the user's chosen point.
                        String resLoc = item.getUserResponse().getLocation().getLat() + "," + item.getUserResponse().getLocation().getLon();
                        result.object = resLoc;
                        break;
                    case date:
                        Date d = new Date();
                        // The 24-hour input is written back 24-hour with a zone offset.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                        // A date that does not match the pattern throws a ParseException. It is
                        // caught, and the object stays null.
                        d = format.parse(item.getUserResponse().date);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(Const.DATE_FORMAT, Locale.ENGLISH);
                        result.object = dateFormat.format(d);
                        break;
                    case address:
                        // The first six address fields are joined with semicolons and the
                        // coordinates with a comma, giving
                        // "postal;country;region;city;street;house;lat,lng". Null fields appear as
                        // "null".
                        String resAdd = item.getUserResponse().address.getPostalcode()
                                + ";" + item.getUserResponse().address.getCountry()
                                + ";" + item.getUserResponse().address.getRegion()
                                + ";" + item.getUserResponse().address.getCity()
                                + ";" + item.getUserResponse().address.getStreet()
                                + ";" + item.getUserResponse().address.getHouse()
                                + ";" + item.getUserResponse().address.getLat()
                                + "," + item.getUserResponse().address.getLng();
                        result.object = resAdd;
                        break;
                    case phone:
                        result.object = item.getUserResponse().phone;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Success means the reply's "result" value equals the shared SUCCESS code. The error text is
     * passed on in either case.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            int result = parseValueInt(json, "result");
            String error = parseError(json);
            boolean isSuccess = false;
            if (result == SUCCESS) {
                isSuccess = true;
            }
            if (mListener != null) {
                mListener.loadingCompleted(isSuccess, error);
            }
        } else if (status.getCode() == 200) {
            Log.d("sendAnswers result", "code = " + status.getCode());
            mListener.loadingCompleted(true, "");
        } else if (status.getCode() != 200) {

            Log.d("sendAnswers result", "code = " + status.getCode());
            mListener.loadingCompleted(false, act.getString(R.string.server_error) + "\n code : " + status.getCode());
        } else {

            Log.d("sendAnswers result", "code = " + status.getCode());
            if (mListener != null) {
                mListener.loadingCompleted(false, act.getString(R.string.unexpected_error));
            }
        }
    }

    public interface LargeSendAnswersForTaskListener {
        void loadingCompleted(boolean isSuccess, String errorText);
    }

    class ConnectionTask extends AsyncTask<Request, Void, Response> {
        ProgressDialog dialog;
        /**
         * When this is false, no dialog is created, and onPostExecute skips the dismiss.
         */
        boolean isShowProgress = true;

        public ConnectionTask(boolean isShowProgress) {
            super();

            this.isShowProgress = isShowProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isShowProgress) {
                dialog = Utils.getProgressDialog(act);
                dialog.setMessage(act.getString(R.string.progress_loading_qustions));
                dialog.show();
            }
        }

        @Override
        protected Response doInBackground(Request... params) {
            // Only the first request passed to execute is sent.
            Request request = params[0];
            Response response = null;
            try {
                // An IOException leaves response null, which onPostExecute reports as a failure.
                response = client.newCall(request).execute();
                // The whole body is read here, off the main thread, for onPostExecute to parse.
                response.body().source().request(Long.MAX_VALUE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);

            // The dialog is null when progress was not shown.
            if (dialog != null) {
                dialog.dismiss();
            }

            JSONObject result;
            try {
                // The JSON is parsed from the response's body; a missing response or a parse
                // failure is reported to the listener as a failure.
                result = new JSONObject(response.body().string());
                jsonCallback(url, result, null);
            } catch (Exception e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.loadingCompleted(false, act.getString(R.string.unexpected_error));
                }
            }
        }
    }

    /**
     * Holds one converted answer: a File when isFile is true, otherwise a value sent through
     * toString, or null for no part.
     */
    class AnswerObject {
        public Object object;
        public boolean isFile = false;
        public String extention = "";
    }
}
