/*
 * Lists attachments passed in the "attachmentsList" serializable extra, sorted by Attachment's own
 * ordering, and opens the one tapped. A file type of "0" opens WebViewActivity, but only when the
 * absolute URL contains the mobile/plugin/2/view.jsp path, and passes the module and scope query
 * parameters. A file type of "1" opens DownLoadActivity with the absolute URL; any other type does
 * nothing. The sorted list backs both the adapter and the click lookup.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.Collections;
import java.util.List;

public class AttachmentsListActivity extends BaseActivity {

    private List<Attachment> attachmentsList;

    private ListView listView;

    private AttachmentAdapter attachmentAdapter;

    @Override
    protected boolean _onCreate(Bundle savedInstanceState) {
        // Setup runs only when the base class returns true, and false is passed back unchanged.
        if (super._onCreate(savedInstanceState)){


            setContentView(R.layout.attachments_list);

            Intent intent = getIntent();
            if(intent != null) {
                // If the extra is absent, the list stays null and initParams sets no adapter, so
                // the list view shows nothing.
                attachmentsList = (List<Attachment>)intent.getSerializableExtra("attachmentsList");
            }

            initViews();
            initParams();
            registerListener();

            return true;
        }else {
            return false;
        }
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.attachments_list_listview);
    }

    private void initParams() {
        if(attachmentsList != null) {
            // The sort works in place and happens before the adapter exists, so adapter positions
            // and click positions refer to the same order.
            Collections.sort(attachmentsList);
            attachmentAdapter = new AttachmentAdapter();
            listView.setAdapter(attachmentAdapter);
        }
    }

    private void registerListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Attachment attachment = attachmentsList.get(position);
                String fileType = attachment.getFiletype();
                String fileUrl = attachment.getFileUrl();
                // Stored file URLs are relative to the server base. With serverAdd "x/client.do"
                // and fileUrl "/f", the result is "x/f".
                String urlHead = Constants.serverAdd.replace("/client.do", "");
                fileUrl = urlHead + fileUrl;
                if(fileType.equals("0")) {//html
                    if(fileUrl != null && fileUrl.contains("mobile/plugin/2/view.jsp")) {
                        // This takes the text after the first "?". For
                        // "p/view.jsp?module=3&scope=5" that gives "module=3&scope=5", and the
                        // parameters are then looked up by name. With no "?", indexOf returns -1
                        // and the whole URL is used.
                        String temp = fileUrl.substring(fileUrl.indexOf("?") + 1);
                        String moduleid = ActivityUtil.getRequestParameter(temp, "module");
                        String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
                        Intent intent = new Intent(AttachmentsListActivity.this,WebViewActivity.class);
                        intent.putExtra("url", fileUrl);
                        intent.putExtra("title", "文档");
                        intent.putExtra("moduleid", moduleid);
                        intent.putExtra("isFromFlowActivity", true);
                        intent.putExtra("scopeid", scopeid);
                        // CLEAR_TOP reuses an existing instance of the target activity in the task
                        // instead of stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }else if(fileType.equals("1")) {
                    Intent i = new Intent(AttachmentsListActivity.this, DownLoadActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("url", fileUrl); // 绝对url
                    startActivity(i);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this activity and consumes the key; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class AttachmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return attachmentsList.size();
        }

        @Override
        public Object getItem(int position) {
            return attachmentsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(AttachmentsListActivity.this).inflate(R.layout.attachments_list_item, null);

                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.attachment_list_item_icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.attachment_list_item_title);
                viewHolder.tvAuthor = (TextView) convertView.findViewById(R.id.attachment_list_item_author);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.attachment_list_item_time);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            Attachment attachment = attachmentsList.get(position);
            // The extension from the title is used only to pick the icon for type "1" files.
            String extension = ActivityUtil.getFileExtension(attachment.getFileTitle());
            String fileType = attachment.getFiletype();
            // Type "0" gets the HTML icon, type "1" gets an icon from its extension, and anything
            // else gets the unknown-file icon.
            if(fileType.equals("0")) {
                viewHolder.ivIcon.setImageResource(R.drawable.file_html);
            }else if(fileType.equals("1")) {
                viewHolder.ivIcon.setImageResource(ActivityUtil.getImageResIdByExtension(extension));
            }else {
                viewHolder.ivIcon.setImageResource(R.drawable.file_unknow);
            }
            // Undoes the server's entity escaping: "a&lt;b&gt;" becomes "a<b>", and "&transline;"
            // becomes a backslash. Trimming comes last.
            String fileTitle = attachment.getFileTitle().replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&transline;", "\\").trim();
            viewHolder.tvTitle.setText(fileTitle);
            // The author and creation time are shown behind fixed Chinese labels.
            viewHolder.tvAuthor.setText("所有者：" + attachment.getFileAuthor());
            viewHolder.tvTime.setText("创建时间：" + attachment.getFileCreatetime());
            return convertView;
        }
    }

    /**
     * Holds one inflated row's child views, kept on the view's tag for reuse.
     */
    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvAuthor;
        public TextView tvTime;
    }

}
