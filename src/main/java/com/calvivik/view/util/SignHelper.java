/*
 * Sends check-in and check-out requests and check-in state queries to the server on AsyncTasks,
 * and reports the results to a SignFinsihListener on the UI thread. doSign shows a loading dialog
 * and starts SignInTask, whose onPostExecute closes the dialog and passes on the success flag and
 * message. requestSignState starts SignStateTask, which may first ask the listener to offer an
 * account switch and then reports two flags: whether check-in is enabled, and whether it is
 * already done. Both tasks read Constants.serverAdd and Constants.sessionKey. destory stops the
 * sign task and closes the dialog, and onKey calls it as well.
 */
package com.calvivik.view.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.calvivik.pad.R;
import com.calvivik.view.bean.Account;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;

import java.util.List;

import org.json.JSONObject;

public class SignHelper implements DialogInterface.OnKeyListener
{
    private Activity activity;
    private SignInTask signTask;
    private SignStateTask stateTask;
    private SignFinsihListener localGetListener;
    /**
     * When true, SignStateTask first fetches the account list and asks the listener to show an
     * account change if there is more than one account.
     */
    public boolean shouldRequestAcount = true;
    /**
     * Set only when SignInTask finishes with a null result and no server exception was recorded.
     */
    public boolean hasException;
    private Dialog loadingDialog;
    /**
     * Selects both the dialog text and the request type. doSign writes it before starting the
     * task, and SignInTask reads it on its background thread.
     */
    private boolean isCheckin;
    
    public SignHelper( Activity pActivity, SignFinsihListener localGetListener )
    {
        super();
        this.activity = pActivity;
        this.localGetListener = localGetListener;
    }
    
    /**
     * isCheckin true shows the signing_out text and sends type checkout; false shows signing_in
     * and sends checkin. Coordinates become strings by concatenation, so 39.9 is sent as "39.9".
     */
    public void doSign( boolean isCheckin, double latitude, double longitude, String address )
    {
        setCheckin( isCheckin );
        String pMessage = activity.getString( R.string.signing_in );
        if ( isCheckin )
        {
            pMessage = activity.getString( R.string.signing_out );
        }
        loadingDialog = ActivityUtil.createLoadingDialog( activity, pMessage );
        loadingDialog.show();
        signTask = new SignInTask();
        // A null address would reach Uri.encode in doInBackground, so it is replaced with an empty
        // string here.
        if ( address == null )
        {
            address = "";
        }
        // The argument order is latitude, longitude, address, matching params[0], params[1] and
        // params[2] in doInBackground.
        signTask.execute( latitude + "", longitude + "", address );
    }
    
    public void requestSignState()
    {
        stateTask = new SignStateTask();
        stateTask.execute();
    }
    
    /**
     * cancel(true) may interrupt a running request. Both references are cleared afterwards, so a
     * second call does nothing.
     */
    public void destory()
    {
        if ( signTask != null )
        {
            signTask.cancel( true );
            signTask = null;
        }
        if ( loadingDialog != null )
        {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }
    
    /**
     * Performs the check-in or check-out request. The exception field records only
     * ServerMessageException; any other failure leaves the returned json null.
     */
    class SignInTask extends AsyncTask<String, Object, JSONObject>
    {
        Exception exception;
        
        @Override
        protected JSONObject doInBackground( String... params )
        {
            JSONObject json = null;
            try
            {
                
                String pType = "checkin";
                if ( isCheckin )
                {
                    pType = "checkout";
                }
                
                EMobileHttpClient httpClient = EMobileHttpClient.getInstance( activity );
                // Only the address is URI-encoded, and latlng is the two coordinates joined by a
                // comma. For example, 30.5 and 114.3 give latlng=30.5,114.3.
                String pPostUrl = Constants.serverAdd + "?method=checkin&type=" + pType + "&latlng=" + params[0] + ","
                        + params[1] + "&addr=" + Uri.encode( params[2] ) + "&sessionkey=" + Constants.sessionKey;
                
                json = httpClient.getAndGetJsonWithNoSession( pPostUrl );
                // An empty reply becomes an empty object, so a null return means the request threw
                // an exception other than ServerMessageException.
                if ( json == null )
                {
                    json = new JSONObject();
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                
                if ( e instanceof ServerMessageException )
                {
                    exception = e;
                }
            }
            
            return json;
        }
        
        @Override
        protected void onPostExecute( JSONObject pJson )
        {
            // The dialog is closed before any result is examined, whatever the outcome.
            if ( loadingDialog != null )
            {
                loadingDialog.cancel();
            }
            loadingDialog = null;
            
            if ( exception != null )
            {
                ExceptionWorkAndToast.ExceptionToast( activity, exception );
            }
            else
            {
                
                if ( SignHelper.this.localGetListener != null )
                {
                    if ( pJson != null )
                    {
                        // If result is anything other than "success", the message is read from the
                        // error key instead of the msg key.
                        String result = ActivityUtil.getDataFromJson( pJson, "result" );
                        boolean success = "success".equals( result );
                        String msg = ActivityUtil.getDataFromJson( pJson, success ? "msg" : "error" );
                        SignHelper.this.localGetListener.onSignedFinish( success, msg );
                    }
                }
                // A null result with no recorded exception shows a generic failure toast and tears
                // down the helper.
                if ( pJson == null )
                {
                    hasException = true;
                    ActivityUtil.DisplayToast( activity, activity.getString( R.string.cal_failed ) );
                    destory();
                }
            }
        }
    }
    
    /**
     * Queries the current check-in state and, when shouldRequestAcount is set, checks first
     * whether several accounts exist.
     */
    class SignStateTask extends AsyncTask<Void, Object, JSONObject>
    {
        Exception exception;
        
        @Override
        protected void onProgressUpdate( Object... values )
        {
            // Runs on the UI thread after doInBackground calls publishProgress, which happens only
            // when more than one account is found.
            if ( localGetListener != null )
            {
                localGetListener.showAccountChange();
            }
        }
        
        @Override
        protected JSONObject doInBackground( Void... params )
        {
            JSONObject json = null;
            
            try
            {
                // A failed account lookup is printed and does not stop the state query that
                // follows.
                if ( shouldRequestAcount )
                {
                    List<Account> counts = EMobileHttpClientData.getAccounts();
                    if ( counts != null && counts.size() > 1 )
                    {
                        publishProgress( new Object[0] );
                    }
                }
            }
            catch ( Exception e1 )
            {
                e1.printStackTrace();
            }
            
            try
            {
                EMobileHttpClient httpClient = EMobileHttpClient.getInstance( activity );
                // Calls the same checkin method as SignInTask but sends no type, latlng or addr.
                String pPostUrl = Constants.serverAdd + "?method=checkin&sessionkey=" + Constants.sessionKey;
                
                json = httpClient.getAndGetJsonWithNoSession( pPostUrl );
                if ( json == null )
                {
                    json = null;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                if ( e instanceof ServerMessageException )
                {
                    exception = e;
                }
            }
            
            return json;
        }
        
        @Override
        protected void onPostExecute( JSONObject pJson )
        {
            if ( exception != null )
            {
                ExceptionWorkAndToast.ExceptionToast( activity, exception );
            }
            else
            {
                
                if ( localGetListener != null )
                {
                    if ( pJson != null )
                    {
                        // Each flag is true only when its value is the string "1"; any other value
                        // gives false.
                        String isEnableCheckin = ActivityUtil.getDataFromJson( pJson, "isEnableCheckin" );
                        String isCheckin = ActivityUtil.getDataFromJson( pJson, "isCheckin" );
                        localGetListener.onSignStateChanged( "1".equals( isEnableCheckin ), "1".equals( isCheckin ) );
                    }
                }
            }
        }
    }
    
    public void setOnSignFinishListener( SignFinsihListener listener )
    {
        this.localGetListener = listener;
    }
    
    public boolean isCheckin()
    {
        return isCheckin;
    }
    
    public void setCheckin( boolean isCheckin )
    {
        this.isCheckin = isCheckin;
    }
    
    /**
     * Callbacks run on the UI thread from the tasks' onPostExecute and onProgressUpdate, or from
     * onKey.
     */
    public interface SignFinsihListener
    {
        public void onSignedFinish( boolean result, String msg );
        
        public void onSignStateChanged( boolean enable, boolean isExpand );
        
        public void showAccountChange();
        
    }
    
    /**
     * A key event on the dialog cancels the work and reports failure with a null message.
     * Returning false leaves the key for the dialog's own handling.
     */
    @Override
    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
    {
        destory();
        if ( localGetListener != null )
        {
            localGetListener.onSignedFinish( false, null );
        }
        return false;
    }
}
