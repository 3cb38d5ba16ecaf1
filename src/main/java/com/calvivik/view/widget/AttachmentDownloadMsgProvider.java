/*
 * Renders RongIM AttachmentDownLoadMsg items in a conversation. newView inflates the row and
 * stores a ViewHolder as its tag. bindView fills the icon, title and size from the message content
 * and its JSON extra, and sets read-status visibility by message direction and sender. Tapping the
 * document opens DownLoadActivity with a download URL built from Constants.serverAdd and the
 * fileid. A long press shows a full-screen popup with delete and favourite actions, and the
 * favourite action uploads through EMobileTask. Tapping the read status of a discussion message
 * opens MsgReadDetailActivity. The context saved by newView is reused by every later click
 * handler.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

@ProviderTag( messageContent = AttachmentDownLoadMsg.class )
public class AttachmentDownloadMsgProvider extends IContainerItemProvider.MessageProvider<AttachmentDownLoadMsg>
{
    /**
     * Set by each newView call and shared by all later bindings. The click handlers use it to
     * start activities, and the long-press handler casts it to Activity.
     */
    private Context context;
    /**
     * Holds only the holder from the most recent newView; bindView reads each row's own holder
     * from its tag instead.
     */
    private ViewHolder holder;
    
    @Override
    public View newView( Context context, ViewGroup group )
    {
        this.context = context;
        View view =
                LayoutInflater.from( context ).inflate( R.layout.attachment_download_msg_layout,
                        null );
        holder = new ViewHolder();
        holder.parent = view.findViewById( R.id.rl_parent );
        holder.iv_doc_icon = ( ImageView ) view.findViewById( R.id.iv_doc_icon );
        holder.doc_title = ( TextView ) view.findViewById( R.id.doc_title );
        holder.tv_doc_size = ( TextView ) view.findViewById( R.id.tv_doc_size );
        holder.tv_download_status = ( TextView ) view.findViewById( R.id.tv_download_status );
        holder.ll_doc_content = ( LinearLayout ) view.findViewById( R.id.ll_doc_content );
        // The read-status view comes from the chat library's resources, not the app's own R.
        holder.tv_readstatus = ( TextView ) view.findViewById( io.rong.imkit.R.id.tv_readstatus );
        
        view.setTag( holder );
        
        return view;
    }
    
    @Override
    public void bindView( View itemView, int positon, final AttachmentDownLoadMsg data, final UIMessage uiMessage )
    {
        ViewHolder holder = ( ViewHolder ) itemView.getTag();
        
        // Hidden first because a recycled row may still show the visibility left by an earlier
        // message.
        holder.tv_readstatus.setVisibility( View.GONE );
        final String fileName = data.getContent();
        final String extra = data.getExtra();
        
        String extension = ActivityUtil.getFileExtension( fileName );
        holder.iv_doc_icon.setImageResource( ActivityUtil.getResoureID( extension ) );
        
        View lv_status = null;
        String uuid = null;
        try
        {
            // Walks four parents up from the item view to reach the row container that is shown or
            // hidden below. This depends on how the chat library nests its row layout.
            lv_status = ( View ) itemView.getParent().getParent().getParent().getParent();
            
            // The extra JSON provides fileSize and msg_id here; the click handlers below also read
            // fileid and fileType from it.
            JSONObject obj = new JSONObject( extra );
            if ( obj != null )
            {
                // NumberUtils.toInt returns 0 for a missing or non-numeric size, which is shown as
                // "0B".
                int filesize = NumberUtils.toInt( ActivityUtil.getDataFromJson( obj, "fileSize" ) );
                
                // Sizes use integer division. 500 shows as 500B. 2048 shows as 2.0K, and 1536
                // shows as 1.0K because the double cast comes after truncation. 1048576 gives
                // 1024, which fails the K test, so it shows as 1M.
                if ( filesize < 1024 )
                {
                    holder.tv_doc_size.setText( filesize + "B" );
                }
                else if ( ( filesize / 1024 < 1024 ) && ( ( filesize / 1024 ) >= 1 ) )
                {
                    holder.tv_doc_size.setText( ( double ) ( filesize / 1024 ) + "K" );
                }
                else
                {
                    int size = filesize / 1024 / 1024;
                    holder.tv_doc_size.setText( size + "M" );
                }
                
                holder.doc_title.setText( fileName );
                uuid = ActivityUtil.getDataFromJson( obj, "msg_id" );
            }
            
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            
        }
        
        // The comparisons below match user ids of the form contactId|ryudid. An empty string is
        // used when no device id is stored.
        final String RYudid = EMobileApplication.mPref.getString( "ryudid", "" );
        
        // A sent message uses the right-hand bubble. Its read status is hidden only when both the
        // sender and the target equal the current id, which is a message to oneself.
        if ( uiMessage.getMessageDirection() == Message.MessageDirection.SEND )
        {
            holder.tv_readstatus.setVisibility( View.VISIBLE );
            holder.parent.setBackgroundResource( R.drawable.doc_download_right );
            lv_status.setVisibility( View.VISIBLE );
            
            if ( uiMessage.getSenderUserId().equals( Constants.contactItem.id + "|" + RYudid )
                    && uiMessage.getTargetId().equals( Constants.contactItem.id + "|" + RYudid ) )
            {
                holder.tv_readstatus.setVisibility( View.GONE );
            }
            else
            {
                holder.tv_readstatus.setVisibility( View.VISIBLE );
                ActivityUtil.setSendMsgReadStatus( holder.tv_readstatus, uuid, uiMessage.getConversationType(),
                        uiMessage.getTargetId() );
            }
        }
        else
        {
            lv_status.setVisibility( View.GONE );
            holder.tv_readstatus.setVisibility( View.GONE );
            
            // A received message whose sender equals the current id hides the whole row and
            // returns before the click listeners are attached.
            if ( uiMessage.getSenderUserId().equals( Constants.contactItem.id + "|" + RYudid ) )
            {
                lv_status.setVisibility( View.GONE );
                
                return;
            }
            lv_status.setVisibility( View.VISIBLE );
            
            holder.parent.setBackgroundResource( R.drawable.doc_download_left );
            // Passes the message uuid and the sender id to ActivityUtil's read-status check for
            // received messages.
            ActivityUtil.checkReciveMsgReadStatus( uuid, uiMessage.getSenderUserId() );
            
        }
        
        holder.tv_readstatus.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Only discussion conversations open the read-detail screen; for any other
                // conversation type the tap does nothing.
                if ( uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION )
                {
                    final Intent intent = new Intent();
                    try
                    {
                        JSONObject extra = new JSONObject( data.getExtra() );
                        String msg_uuid = ActivityUtil.getDataFromJson( extra, "msg_id" );
                        intent.putExtra( "Msg_Only_UUID", msg_uuid );
                        intent.setClass( AttachmentDownloadMsgProvider.this.context, MsgReadDetailActivity.class );
                        AttachmentDownloadMsgProvider.this.context.startActivity( intent );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        } );
        
        holder.ll_doc_content.setOnClickListener( new View.OnClickListener()
        {
            
            @Override
            public void onClick( View v )
            {
                // If extra is not valid JSON, downloadId stays null and the URL carries
                // fileid=null.
                String downloadId = null;
                try
                {
                    JSONObject json = new JSONObject( extra );
                    downloadId = ActivityUtil.getDataFromJson( json, "fileid" );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                // The download endpoint comes from replacing /client.do in the server address with
                // /download.do, followed by fileid, filename and from=social. URLEncoder.encode
                // without a charset argument uses the platform default encoding.
                String url =
                        Constants.serverAdd.replace( "/client.do", "/download.do" ) + "?fileid=" + downloadId
                                + "&filename=" + URLEncoder.encode( fileName ) + "&from=social";
                Intent intent = new Intent( context, DownLoadActivity.class );
                // CLEAR_TOP removes any activities above an existing DownLoadActivity in the task
                // before it handles this intent.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intent.putExtra( "url", url );
                context.startActivity( intent );
                
            }
        } );
        
        holder.ll_doc_content.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                View view = View.inflate( context, R.layout.rong_conversation_popup, null );
                
                // The popup covers the screen. Tapping its root view
                // dismisses it.
                final PopupWindow pop = new PopupWindow( view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
                
                view.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if ( pop != null )
                        {
                            pop.dismiss();
                        }
                    }
                } );
                
                pop.setOutsideTouchable( true );
                pop.setFocusable( true );
                // An empty BitmapDrawable background lets outside touches and the back key dismiss
                // the popup on platform versions that require a background for this.
                pop.setBackgroundDrawable( new BitmapDrawable() );
                
                // no copy for doc message
                view.findViewById( R.id.ll_copy ).setVisibility( View.GONE );
                // Resend is hidden as well, leaving delete and favourite as the actions.
                view.findViewById( R.id.ll_resend_layout ).setVisibility( View.GONE );
                view.findViewById( R.id.bt_delete_msg ).setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        int[] messageIds = { uiMessage.getMessageId() };
                        // Deletes the message by its id and closes the popup at once, without
                        // waiting for the result.
                        RongIM.getInstance().getRongIMClient().deleteMessages( messageIds );
                        pop.dismiss();
                    }
                } );
                
                view.findViewById( R.id.ll_collection ).setVisibility( View.VISIBLE );
                view.findViewById( R.id.bt_collection_bt ).setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // The map is filled inside the try block, so a failure partway through
                        // sends whatever entries were already added.
                        final Map<String, String> mapData = new HashMap<String, String>();
                        try
                        {
                            String RYId = uiMessage.getSenderUserId();
                            // The sender id has the form userId|device, and the part before "|" is
                            // kept. Without a "|", indexOf returns -1 and substring throws, so
                            // nothing has been put into the map yet.
                            int indexOf = RYId.indexOf( "|" );
                            String userId = RYId.substring( 0, indexOf );
                            
                            JSONObject jsobj = new JSONObject( extra );
                            String fileid = ActivityUtil.getDataFromJson( jsobj, "fileid" );
                            String filesize = ActivityUtil.getDataFromJson( jsobj, "fileSize" );
                            String filetype = ActivityUtil.getDataFromJson( jsobj, "fileType" );
                            
                            // For example, size 2048 and type pdf give
                            // {"filesize":"2048","filetype":"pdf"}.
                            String fileExtra =
                                    "{\"filesize\":\"" + filesize + "\",\"filetype\":\"" + filetype + "\"}";
                            
                            mapData.put( "content", data.getContent() );
                            mapData.put( "favid", fileid );
                            mapData.put( "favtype", "6" );
                            mapData.put( "msgobjname", uiMessage.getObjectName() );
                            mapData.put( "senderid", userId );
                            mapData.put( "sendtime", "" + uiMessage.getSentTime() );
                            mapData.put( "extra", fileExtra );
                        }
                        catch ( Exception e1 )
                        {
                            e1.printStackTrace();
                        }
                        
                        // Uploads the favourite off the UI thread. A true result shows the success
                        // toast, while false or an exception shows the failure toast. The popup is
                        // dismissed in every case.
                        EMobileTask.doAsync( context, null, context.getString( R.string.doc_net_request ),
                                new Callable<Boolean>()
                                {
                                    
                                    @Override
                                    public Boolean call() throws Exception
                                    {
                                        return ActivityUtil.UpCollectionMsgData( mapData, Constants.contactItem.id );
                                    }
                                }, new Callback<Boolean>()
                                {
                                    @Override
                                    public void onCallback( Boolean pCallbackValue )
                                    {
                                        if ( pCallbackValue )
                                        {
                                            Toast.makeText( context,
                                                    context.getString( R.string.doc_favorite_success ),
                                                    Toast.LENGTH_SHORT ).show();
                                        }
                                        else
                                        {
                                            Toast.makeText( context, context.getString( R.string.collection_falied ),
                                                    Toast.LENGTH_SHORT ).show();
                                        }
                                        pop.dismiss();
                                    }
                                }, new Callback<Exception>()
                                {
                                    @Override
                                    public void onCallback( Exception pCallbackValue )
                                    {
                                        Toast.makeText( context, context.getString( R.string.collection_falied ),
                                                Toast.LENGTH_SHORT ).show();
                                        pop.dismiss();
                                    }
                                }, false, true );
                        
                    }
                } );
                
                // Shown centred over the whole window, anchored to the popup's own view.
                pop.showAtLocation( view, Gravity.CENTER, 0, 0 );
                InputMethodManager imm =
                        ( InputMethodManager ) context.getSystemService( Context.INPUT_METHOD_SERVICE );
                if ( imm.isActive() && ( ( Activity ) context ).getCurrentFocus() != null )
                {
                    // Requires context to be an Activity, because it is cast to read the current
                    // focus for hiding the keyboard; skipped when no view has focus.
                    imm.hideSoftInputFromWindow( ( ( Activity ) context ).getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS );
                }
                
                // Returning true consumes the long press.
                return true;
            }
        } );
        
    }
    
    @Override
    public Spannable getContentSummary( AttachmentDownLoadMsg data )
    {
        // Returns no summary when there is no data or no file name.
        if ( data == null || data.getContent() == null )
            return null;
        // The summary is the appendix label in brackets, a colon and the file name; for example,
        // content report.pdf gives "[label]:report.pdf".
        String summary =
                "[" + RongContext.getInstance().getResources().getString( R.string.appendix ) + "]:"
                        + data.getContent();
        return new SpannableString( AndroidEmoji.ensure( summary ) );
    }
    
    /**
     * Left empty because bindView attaches its own click listeners to the row's views.
     */
    @Override
    public void onItemClick( View view, int position, AttachmentDownLoadMsg data, UIMessage message )
    {
        
    }
    
    /**
     * Caches the row's child views so bindView does not look them up again on each bind.
     */
    class ViewHolder
    {
        ImageView iv_doc_icon;
        TextView doc_title;
        TextView tv_doc_size;
        TextView tv_download_status;
        LinearLayout ll_doc_content;
        TextView tv_readstatus;
        View parent;
    }
    
    /**
     * Left empty because the long-press popup is attached to ll_doc_content in bindView.
     */
    @Override
    public void onItemLongClick( View view, int position, AttachmentDownLoadMsg content, UIMessage message )
    {
        
    }
    
}
