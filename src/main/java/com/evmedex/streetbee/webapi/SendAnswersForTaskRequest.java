/*
 * Uploads a reserved task's answers one request at a time, then posts a ready request for the
 * task, while a horizontal progress dialog counts bytes or kilobytes. execute turns each question
 * into a URL and a parameter map, kept in two parallel lists, and sums the expected upload size.
 * startSending then sends the last remaining entry through Media or AQuery, and nextAnswers drops
 * that URL and calls startSending again, so answers go from the last question to the first. On a
 * failure a retry dialog is shown instead of moving on, and continueUpload restarts with the same
 * entry. Once no URL is left the ready request is sent, answer files and caches are removed after
 * a successful JSON reply, and the listener gets loadingCompleted.
 */
package com.evmedex.streetbee.webapi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.media.ISendEvent;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

/**
 * Класс для отправки ответов
 */
public class SendAnswersForTaskRequest extends BaseRequest {

    private FragmentActivity act;
    private AQuery aq;
    private SendAnswersForTaskListener mListener;
    private Fragment frgment;
    private ProgressDialog dialog;
    private Storage s;

    /**
     * Entries are consumed from the end: nextAnswers removes the last URL, so the size of this
     * list is the number of answers still to send.
     */
    private ArrayList<String> mUrls = new ArrayList<String>();
    private ArrayList<Object> mObjectToRemove = new ArrayList<Object>();
    /**
     * This list never shrinks while sending. mParams.size() therefore stays the total answer count
     * shown in the dialog, and index mUrls.size() - 1 still finds the current entry.
     */
    private ArrayList<Map<String, Object>> mParams = new ArrayList<Map<String, Object>>();

    private String urlReady = "";
    private String userId = "";
    private String deviceId = "";
    private String reservedTaskId = "";

    /**
     * Recomputed before each send as the total minus the answers remaining, and read by
     * changeMessage.
     */
    private int loadedAnswersCount = 0;
    private int sizeKoef = 1; // делитель для единиц размера в диалоге (байты или КБ)
    /**
     * Progress so far, in dialog units. It is a float so chunks under one unit still add up: with
     * sizeKoef 1024, two 512-byte chunks give 0.5 and then 1.0.
     */
    private float currentFileSize = 0;
    /**
     * Set after a Media upload fails so that, on the retry, parts the Media reports as already
     * sent are not counted twice. It is cleared on completion and at each execute.
     */
    private boolean mIsRepeat = false;

    /**
     * Shared by the file multipart entities and the Media requests to push uploaded byte counts
     * into the progress dialog, so the dialog must exist before any bytes are written.
     */
    private MyMultipartEntity.IProgress mProgressListener = new MyMultipartEntity.IProgress() {
        @Override
        public void increment(int size) {
            incrementProgressDialog(size);
        }
    };

    /**
     * The activity supplies strings, preferences and dialogs, and the fragment is the target of
     * the retry dialog.
     */
    public SendAnswersForTaskRequest(FragmentActivity act, View root, Fragment f) {
        this.frgment = f;
        this.act = act;
        aq = new AQuery(act, root);
        s = Storage.getInstance(act);
    }

    /**
     * Задает листнер
     * @param listen
     */
    public void setListener(SendAnswersForTaskListener listen) {
        mListener = listen;
    }

    /**
     * Выполняет запрос на отправку ответов
     * @param qustions
     * @param reservedTaskId
     */
    public void execute(ArrayList<QuestionItem> qustions, int reservedTaskId) {

        // Request state is kept in fields because startSending runs again from each async callback
        // and from continueUpload.
        urlReady = WebApiHelper.getApiUrlv2() + "reserved_tasks/" + reservedTaskId + "/ready";
        userId = Storage.getInstance(act).getUser().getUserId();
        deviceId = DeviceCapabilities.getDeviceId(act);
        // Stored as text for request parameters and for the already-uploaded preference key.
        this.reservedTaskId = reservedTaskId + "";

        // Resets progress for a fresh run; continueUpload does not reset it, so progress carries
        // over across retries.
        currentFileSize = 0;

        // When offline, nothing is queued and the listener gets a failure at once.
        if (Utils.isOnLine(act)) {

            dialog = Utils.getProgressDialog(act);
            dialog.setTitle(act.getString(R.string.progress_loading_qustions));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);

            // setCancelable(false) stops back presses and outside touches from cancelling, so this
            // listener runs only if the dialog is cancelled from code.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (mListener != null) {
                        mListener.loadingCompleted(false, act.getString(R.string.cenceled_request));
                    }
                }
            });

            // mUrls and mParams are parallel: index i in both describes the same answer, so they
            // must be cleared and filled together. mObjectToRemove gets the app's own answer files
            // and the photo caches, let go once the task is sent.
            mUrls.clear();
            mParams.clear();
            mObjectToRemove.clear();

            // Expected upload in bytes. It starts with a flat 1024 for the ready request; each
            // non-photo answer adds another 1024, and file answers also add their entity length.
            int totalFileSize = 1024; // + 1 килобайт на запрос готовности
            for (int i = 0; i < qustions.size(); i++) {
                QuestionItem qItem = qustions.get(i);
                Map<String, Object> params = new HashMap<String, Object>();

                // A photo answer is sent by its Media object, which builds its own request here
                // and reports progress through mProgressListener.
                if (qItem.getUserResponse().photoObject != null) {
                    // отправка фото

                    qItem.getUserResponse().photoObject.createRequest(qItem, deviceId, userId, reservedTaskId, s, mProgressListener);
                    mObjectToRemove.add(qItem.getUserResponse().photoObject);
                    // Only the photo's content length is counted; unlike other answers, no extra
                    // 1024 is added.
                    totalFileSize += qItem.getUserResponse().photoObject.getContentLength();

                    params.put("media_content", qItem.getUserResponse().photoObject);
                    params.put("task_question_id", qItem.getQustionid());

                    mParams.add(params);

                    String answerUrl = WebApiHelper.getApiUrlv3() + "reserved_tasks/" + reservedTaskId + "/task_questions/" + qItem.getQustionid() + "/photo";
                    mUrls.add(answerUrl);
                } else {

                    // These plain fields are posted as parameters when the map holds no '%entity'.
                    params.put("deviceID", deviceId);
                    params.put("userID", userId);
                    params.put("reservedTaskId", reservedTaskId);
                    params.put("task_question_id", qItem.getQustionid());

                    AnswerObject obj = getAnswerObject(qItem);
                    String answerIdName = "answer";
                    // Audio and video answers become a multipart body. AQuery posts a value under
                    // the '%entity' key as the request body itself, so every field is repeated
                    // inside the entity.
                    if (obj.isFile) {
                        // отправка файлов

                        MyMultipartEntity en = new MyMultipartEntity(mProgressListener);
                        try {
                            en.addPart("deviceID", new StringBody(deviceId));
                            en.addPart("userID", new StringBody(userId));
                            en.addPart("reservedTaskId", new StringBody(String
                                    .valueOf(reservedTaskId)));
                            en.addPart("task_question_id", new StringBody(String
                                    .valueOf(qItem.getQustionid())));
                            en.addPart(answerIdName, new FileBody((File) obj.object));

                            // Any decimal comma becomes a dot, so the gps value has only one
                            // comma, the one between latitude and longitude.
                            String lat = ("" + s.getUser().getLastLocation().getLatitude()).replace(",", ".");
                            String lng = ("" + s.getUser().getLastLocation().getLongitude()).replace(",", ".");

                            if (qItem.isGps()) {
                                String gps = lat + "," + lng;
                                en.addPart("gps", new StringBody(gps));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        params.put("%entity", en);
                        // Only a file the app made in its media folder is let go, not a picked one.
                        if (((File) obj.object).getPath().startsWith(Utils.getAppMediaDir()))
                            mObjectToRemove.add(obj.object);
                        // The full multipart size, file included, is counted against the dialog
                        // total.
                        totalFileSize += en.getContentLength();
                    } else {

                        // отправка множественного выбора

                        if (qItem.getQustionType() == QuestionItem.QustionsType.multiple && (obj.object instanceof ArrayList<?>)){

                            MyMultipartEntity en = new MyMultipartEntity(null);
                            try {
                                en.addPart("deviceID", new StringBody(deviceId));
                                en.addPart("auth_token", new StringBody(userId));
                                en.addPart("reservedTaskId", new StringBody(String
                                        .valueOf(reservedTaskId)));
                                en.addPart("task_question_id", new StringBody(String
                                        .valueOf(qItem.getQustionid())));
                                for(String item: (ArrayList<String>) obj.object) {
                                    en.addPart("answer[]", new StringBody(String.valueOf(item)));
                                }

                                String lat = ("" + s.getUser().getLastLocation().getLatitude()).replace(",", ".");
                                String lng = ("" + s.getUser().getLastLocation().getLongitude()).replace(",", ".");

                                if (qItem.isGps()) {
                                    String gps = lat + "," + lng;
                                    en.addPart("gps", new StringBody(gps));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            params.put("%entity", en);

                        } else{
                            // Text, date, location, address, number, checkbox, choice and phone
                            // answers go as a single 'answer' value. A null value from
                            // getAnswerObject is put here too.
                            params.put(answerIdName, obj.object);
                        }

                    }

                    // A flat 1024 per non-photo answer, matched by the 1024 added on a JSON
                    // success or when an already uploaded answer is skipped.
                    totalFileSize += 1024;

                    String lat = ("" + s.getUser().getLastLocation().getLatitude()).replace(",", ".");
                    String lng = ("" + s.getUser().getLastLocation().getLongitude()).replace(",", ".");

                    // For plain answers gps is a POST parameter; for multipart answers it is also
                    // inside the entity.
                    if (qItem.isGps()) {
                        String gps = lat + "," + lng;
                        params.put("gps", gps);
                    }

                    mParams.add(params);

                    String answerUrl = "";
                    // Multiple choice goes to a v3 '/multiple' endpoint; every other non-photo
                    // answer goes to the v2 question URL.
                    if (qItem.getQustionType() == QuestionItem.QustionsType.multiple) {
                        answerUrl = WebApiHelper.getApiUrlv3() + "reserved_tasks/" + reservedTaskId + "/task_questions/" + qItem.getQustionid() + "/multiple";
                    } else {
                        answerUrl = WebApiHelper.getApiUrlv2() + "reserved_tasks/" + reservedTaskId + "/task_questions/" + qItem.getQustionid();
                    }

                    mUrls.add(answerUrl);
                }
            }

            // Example: one 300000-byte photo plus one text answer gives 1024 + 300000 + 1024 =
            // 302048, so the units become KB and the maximum is 302048 / 1024 = 294. With an empty
            // question list the total stays 1024 and the dialog counts bytes.
            String suf = "byte";
            if (totalFileSize > 1024) {
                suf = "KB";
                sizeKoef = 1024;
            }

            // These two setters are absent on older Android releases, where the call throws
            // NoSuchMethodError and the dialog keeps its default formats.
            try {
                // Shows progress against the maximum, e.g. '120/294 KB'.
                dialog.setProgressNumberFormat("%1d/%2d " + suf);
                dialog.setProgressPercentFormat(new DecimalFormat("###%"));
            } catch (NoSuchMethodError err) {
                err.printStackTrace();
            }

            // Integer division, so the maximum is rounded down to whole kilobytes.
            dialog.setMax(totalFileSize / sizeKoef);

            aq.show(dialog);
            Utils.changeDialogTextSize(dialog, act);

            // A new run starts with no pending retry, and sending begins with the last question.
            mIsRepeat = false;
            startSending();
        } else{
            if (mListener != null) {
                mListener.loadingCompleted(false, act.getString(R.string.no_internet_worning));
            }
        }
    }

    /**
     * Увеличивает значение диалога загрузки
     * @param read
     */
    public void incrementProgressDialog(int read){
        // Converts raw bytes to dialog units with sizeKoef; the running float is truncated only
        // when the bar is set.
        currentFileSize+=(float)read/sizeKoef;
        dialog.setProgress((int)currentFileSize);
    }

    /**
     * Формирует ответ на вопрос для отправки
     *
     * @param item
     * @return
     */
    private AnswerObject getAnswerObject(QuestionItem item) {

        // isFile defaults to false. object stays null for a null item, an unmatched type, or any
        // exception thrown while building the value, which is caught and logged.
        AnswerObject result = new AnswerObject();
        if (item != null) {
            try {
                switch (item.getQustionType()) {
                    case text:
                        result.object = item.getUserResponse().text;
                        break;

                    // The 24-hour input is written back 24-hour with a numeric zone offset.
                    case date:
                        // A date not in this form throws ParseException, which the outer catch
                        // logs, leaving object null.
                        Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                                Locale.ENGLISH).parse(item.getUserResponse().date);
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                Const.DATE_FORMAT, Locale.ENGLISH);
                        result.object = dateFormat.format(d);

                        break;

                    case audio:
                        result.isFile = true;
                        // Only the path is wrapped; whether the file exists is not checked here.
                        result.object = new File(item.getUserResponse().audioPath);

                        break;

                    case location:
                        // Sent as 'lat,lon'.
                        String resLoc = item.getUserResponse().getLocation().getLat() + ","
                                + item.getUserResponse().getLocation().getLon();
                        result.object = resLoc;

                        break;

                    case address:
                        // Semicolon-separated fields in this order: postal code, country, region,
                        // city, street, house, then 'lat,lng' last.
                        String resAdd = item.getUserResponse().address.getPostalcode() + ";"
                                + item.getUserResponse().address.getCountry() + ";"
                                + item.getUserResponse().address.getRegion() + ";"
                                + item.getUserResponse().address.getCity() + ";"
                                + item.getUserResponse().address.getStreet() + ";"
                                + item.getUserResponse().address.getHouse() + ";"
                                + item.getUserResponse().address.getLat() + ","
                                + item.getUserResponse().address.getLng();
                        result.object = resAdd;

                        break;

                    case number:
                        // Formatted through Utils.floatFmt with any decimal comma turned into a
                        // dot, e.g. '3,5' becomes '3.5'.
                        result.object = Utils.floatFmt(item.getUserResponse().number
                                .doubleValue()).replace(",", ".");
                        break;

                    case checkbox:
                        if (item.getUserResponse().isSelected) {
                            result.object = true;
                        } else {
                            result.object = false;
                        }

                        break;

                    case video:
                        result.isFile = true;
                        result.object = new File(item.getUserResponse().videoPath);
                        break;

                    case choice:
                        // Sends the zero-based position of the selected option, not its id. If
                        // several are selected the last wins; with none selected object stays
                        // null. Example: options A, B, C with B selected give 1.
                        int selectedId = 0;
                        for(Answer a: item.getOptions()){
                            if (a.isSelected) {
                                result.object = selectedId;
                            }
                            ++selectedId;
                        }

                        break;

                    case multiple:
                        // Collects the ids of selected options in order. A selected 'against all'
                        // option replaces everything gathered so far and ends the loop. Example:
                        // A, C (against all) and D selected give [C]; A and B give [A, B].
                        ArrayList<String> res = new ArrayList<String>();
                        for(Answer a: item.getOptions()){
                            if(!a.isSelected)
                                continue;

                            if(a.isAgainstAll){
                                res.clear();
                                res.add(a.id);
                                break;
                            }else{
                                res.add(a.id);
                            }
                        }

                        result.object = res;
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
     * Посылает ответы по цепочке друг за другом
     */
    private void startSending(){
        // mUrls loses one entry after each answer. When it is empty every answer is done, and the
        // ready request is sent instead.
        if(mUrls.size() != 0){
           // Takes the last remaining entry; mParams keeps every entry, so the same index finds
           // its parameters.
           final String url = mUrls.get(mUrls.size() - 1);
           final Map<String, Object> params = mParams.get(mUrls.size() - 1);

           // Example: five answers with three URLs left give 2 loaded.
           loadedAnswersCount = mParams.size() - mUrls.size();
           Log.d("Loaded ", "loaded = " + loadedAnswersCount);
           // The dialog is a view, so its message is updated on the UI thread.
           act.runOnUiThread(changeMessage);
           final String qustionId = params.get("task_question_id").toString();

            // An answer that preferences already mark as uploaded for this question and task is
            // not sent again. Its share of progress is still added so the bar stays in step, and
            // answerUploaded is not called for it.
            if (Utils.loadBooleanFromPref(act, Const.ANSWER_ID + qustionId + reservedTaskId)){
                Log.d("sendAnswers already uploaded ", "url " + url);

                if(params.containsKey("%entity")) {
                    // Matches what execute counted for a file answer: the entity length plus 1024.
                    incrementProgressDialog((int) ((MyMultipartEntity) params.get("%entity")).getContentLength());
                    incrementProgressDialog(1024);
                } else if(params.containsKey("media_content")){
                    incrementProgressDialog((int) ((Media)params.get("media_content")).getContentLength());
                } else{
                    incrementProgressDialog(1024);
                }

                nextAnswers();

            } else{

            // On success the loop advances; on error it stops until continueUpload sends the same
            // entry again.
            if(params.containsKey("media_content")) {
            // отправляем с помощью класса Media

            ((Media)params.get("media_content")).sendRequst(aq, url, new ISendEvent() {
                @Override
                public void onProgress(int size,boolean isAlready) {
                    // On a retry, chunks flagged as already sent are not counted a second time.
                    if(!mIsRepeat || !isAlready)
                        incrementProgressDialog(size);
                }

                @Override
                public void onError(String error, int status) {
                    // Marks the next attempt as a retry. nextAnswers is not called, so this entry
                    // stays last in mUrls.
                    mIsRepeat = true;
                    if(error != null) {
                        Log.d("sendAnswers photo result ", "error " + error);
                        showDialogWithError(error);
                    } else{
                        Log.d("sendAnswers photo result ", "code = " + status);
                        showDialogWithErrorByStatus(status);
                    }
                }

                @Override
                public void onComplete() {
                    if(mListener != null){
                        mListener.answerUploaded(qustionId);
                    }
                    mIsRepeat = false;
                    nextAnswers();
                }
            });

        } else{
            // обычным способом

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // A reply counts as success when the JSON result equals SUCCESS or the HTTP
                    // code is 2xx. If neither holds, the server's error text is shown with a retry
                    // offer.
                    if (json != null) {
                        int result = parseValueInt(json, "result");
                        String error = parseError(json);

                        boolean isSuccess = false;

                        if (result == SUCCESS || (status.getCode() >= 200 && status.getCode() < 300)) {
                            isSuccess = true;
                        }

                        if(isSuccess){
                            incrementProgressDialog(1024);
                            if(mListener != null) {
                                mListener.answerUploaded(qustionId);
                            }
                            nextAnswers();
                        } else{
                            showDialogWithError(error);
                        }
                    } else {
                        // Without a JSON body only the HTTP code decides. A 2xx moves on, without
                        // the 1024 progress step of the JSON branch.
                        if (status.getCode() >= 200 && status.getCode() < 300) {
                            if(mListener != null){
                                mListener.answerUploaded(qustionId);
                            }
                            Log.d("sendAnswers result ", "code = " + status.getCode() + "url " + url);
                            nextAnswers();
                        } else {
                            Log.d("sendAnswers result ", "code = " + status.getCode() + "url " + url);
                            showDialogWithErrorByStatus(status.getCode());
                        }
                    }
                }
            });

        }
        }

        } else {

               // запрос готовности заданию
              Map<String, Object> params = new HashMap<String, Object>();
               // The ready request carries only the ids. It runs once every answer URL has been
               // removed.
               params.put("deviceID", deviceId);
               params.put("userID", userId);
               params.put("reservedTaskId", reservedTaskId);

               aq.ajax(urlReady, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                   @Override
                   public void callback(String url, JSONObject json, AjaxStatus status) {
                       if (json != null) {
                           int result = parseValueInt(json, "result");
                           String error = parseError(json);

                           boolean isSuccess = false;
                           // Only a success with a JSON body deletes the answer files and the
                           // task's question images; a 2xx without JSON reports success but leaves
                           // them in place.
                           if (result == SUCCESS || (status.getCode() >= 200 && status.getCode() < 300)) {
                               isSuccess = true;
                               deleteAnswerFiles();
                               DownloadQuestController.removeQuestionsImage(Integer.parseInt(reservedTaskId), act);
                           }

                           if (mListener != null) {
                               // The final 1024 counted for the ready request is added only when a
                               // listener is set.
                               incrementProgressDialog(1024);
                               mListener.loadingCompleted(isSuccess, error);
                           }
                       } else {
                           if (status.getCode() >= 200 && status.getCode() < 300) {
                               Log.d("sendAnswers result" , "code = " + status.getCode());
                               if (mListener != null) {
                                   mListener.loadingCompleted(true, "");
                               }
                           } else {
                               Log.d("sendAnswers result" , "code = " + status.getCode());
                               if (mListener != null) {
                                   mListener.loadingCompleted(false, act.getString(R.string.unexpected_error) + "code " + status.getCode());
                               }
                           }
                       }

                       // The dialog is closed whatever the outcome, which ends the run.
                       aq.dismiss(dialog);
                   }
               });
        }
    }

    /**
     * Вызывается когда все ответы были загружены
     */
    protected void deleteAnswerFiles() {
       // Passes a snapshot of mObjectToRemove wrapped in a two-dimensional array, so
       // doInBackground finds the whole list at toRemove[0] and later changes to the field do not
       // reach it.
       new Remover().execute(new Object[][]{mObjectToRemove.toArray()});
    }

    /**
     * Удаляет использованные файлы ответов и кэш Media
     */
    private class Remover extends AsyncTask<Object [], Void, Void>{

        @Override
        protected Void doInBackground(Object[]... toRemove) {

            // Runs off the UI thread. A file is deleted only if it exists and is a regular file, a
            // Media object clears its cache, and other objects are ignored.
            for(Object obj: toRemove[0]){
                if(obj instanceof File){
                    File file = (File)obj;

                    if (file.exists() && file.isFile()) {
                            Log.v("Remover", "file " + file.getName());
                        file.delete();
                    }
                } else if(obj instanceof Media){
                    ((Media)obj).clearCache();
                }
            }

            return null;
        }
    }

    /**
     * Вызывается когда не удалось загрузить ответ
     * @param error
     */
    protected void showDialogWithError(String error){
        // The progress dialog is closed so the retry dialog is visible; the failed answer stays at
        // the end of mUrls.
        aq.dismiss(dialog);

        // The user's choice goes to the target fragment with request code
        // Const.RESTORE_SENDING_ANSWERS.
        SimpleDialogFragment.createBuilder(act, act.getSupportFragmentManager())
                .setMessage("В процессе отправки возникла ошибка: " + error + "\nПопробовать продолжить отправку?")
                .setTitle(R.string.information)
                .setPositiveButtonText(R.string.dialog_ok_btn)
                .setNegativeButtonText(R.string.dialog_negative_btn)
                .setTargetFragment(frgment, Const.RESTORE_SENDING_ANSWERS).show();
    }

    /**
     * Вызывается когда не удалось загрузить ответ
     * @param status
     */
    protected void showDialogWithErrorByStatus(int status){
        // AQuery's NETWORK_ERROR maps to the no-connection text; any other code is shown with its
        // number.
        if(status == AjaxStatus.NETWORK_ERROR){
            showDialogWithError(act.getString(R.string.dialog_no_connection));
        } else{
            showDialogWithError(act.getString(R.string.unexpected_error) + " code " + status);
        }
    }

    /**
     * Вызывается если согласен продолжить отправку
     */
    public void continueUpload(){
        // Shows the same dialog again with progress kept, and resends from the failed entry, since
        // mUrls was not shortened.
        aq.show(dialog);
        Utils.changeDialogTextSize(dialog, act);
        startSending();
    }

    /**
     * Переходит к следующему ответу в очереди
     */
    private void nextAnswers(){
        // Called only after an answer has finished or been skipped; drops its URL so startSending
        // picks the next one.
        mUrls.remove(mUrls.size()-1);
        startSending();
    }

    /**
     * Обновляет сообщение диалога загрузки
     */
    private Runnable changeMessage = new Runnable() {
        @Override
        public void run() {
            // Fills the loading text with the number of answers done and the total.
            String message = String.format(act.getString(R.string.dialog_loading), loadedAnswersCount, mParams.size());
            dialog.setMessage(message);
            Utils.changeDialogTextSize(dialog, act);
        }
    };

    /**
     * loadingCompleted ends a run with its outcome and message. answerUploaded gives the question
     * id after each answer is accepted.
     */
    public interface SendAnswersForTaskListener {
        void loadingCompleted(boolean isSuccess, String error);
        void answerUploaded(String id);
    }

    /**
     * object is a String, Boolean, Integer, File or list of ids depending on the question type.
     * isFile marks audio and video so execute builds a multipart body.
     */
    class AnswerObject{
        public Object object;
        public boolean isFile = false;
        public String extention = "";
    }
}
