/*
 * Shows a flow's attachments, passed as the serializable "attachmentsList" argument, as a sorted
 * list, and opens the one tapped. onCreateView builds the view once and reuses it on later calls,
 * detaching it from any old parent before returning it. A type 0 entry whose URL points at the
 * document viewer opens as a document fragment in the host's right pane. A type 1 entry goes to
 * DownLoadActivity with the full URL. AttachmentAdapter draws each row with an icon chosen by type
 * and extension, plus the decoded title, owner and creation time.
 */
package com.calvivik.pad.workflow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Collections;

public class AttachementsListFragment extends BaseFlowFragment {

    // data
    private ArrayList<Attachment> attachmentsList;

    // view
    private ListView listView;
    private View rootView;
    private AttachmentAdapter attachmentAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Builds the view, reads the argument and wires the list only the first time. Later calls
        // return the same rootView with its list as it was.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.attachments_list, container, false);
            attachmentsList = (ArrayList<Attachment>) getArguments().getSerializable(
                    "attachmentsList");
            initViews();
            initParams();
            registerListener();
        }

        // A reused root may still be attached to its previous container. It has to be removed
        // first, because adding a view that already has a parent throws.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.attachments_list_listview);
    }

    /**
     * Sorts in place by Attachment's natural order, so the adapter and the click listener index
     * the same sorted list. Without the argument list no adapter is set and the list stays empty.
     */
    private void initParams() {
        if (attachmentsList != null) {
            Collections.sort(attachmentsList);
            attachmentAdapter = new AttachmentAdapter();
            listView.setAdapter(attachmentAdapter);
        }
    }

    private void registerListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Attachment attachment = attachmentsList.get(position);
                String fileType = attachment.getFiletype();
                String fileUrl = attachment.getFileUrl();
                String urlHead = Constants.serverAdd.replace("/client.do", "");
                fileUrl = urlHead + fileUrl;
                // Only types 0 and 1 are handled. A tap on any other type does nothing, and
                // neither does a type 0 URL without the viewer path.
                if (fileType.equals("0")) {
                    // 文档
                    if (fileUrl != null && fileUrl.contains("mobile/plugin/2/view.jsp")) {
                        // The query after ? carries the module, scope and detailid parameters that
                        // addFragment needs.
                        String temp = fileUrl.substring(fileUrl.indexOf("?") + 1);
                        String moduleid = ActivityUtil.getRequestParameter(temp, "module");
                        String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
                        String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
                        Bundle bundle = new Bundle();
                        // The host must be a WorkCenterPadActivity. The document fragment opens in
                        // R.id.right, and the bundle flag marks it as opened from a flow.
                        bundle.putBoolean("isFromFlowActivity", true);
                        ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "文档", fileUrl,
                                "fromFlowFragment", R.id.right, false, bundle);
                    }
                } else if (fileType.equals("1")) {
                    // 附件
                    Intent i = new Intent(activity, DownLoadActivity.class);
                    // With CLEAR_TOP, an existing DownLoadActivity in the task is brought back
                    // with this URL, and the activities above it are closed.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("url", fileUrl);
                    startActivity(i);
                }
            }
        });

    }

    /**
     * Holds a row's child views, stored on the row with setTag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvAuthor;
        public TextView tvTime;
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

            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with no parent, so the root layout parameters of the item layout are
                // not applied.
                convertView = LayoutInflater.from(activity).inflate(R.layout.attachments_list_item, null);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.attachment_list_item_icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.attachment_list_item_title);
                viewHolder.tvAuthor = (TextView) convertView.findViewById(R.id.attachment_list_item_author);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.attachment_list_item_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Attachment attachment = attachmentsList.get(position);
            // The extension, taken from the title, picks the icon for type 1. Type 0 always gets
            // the html icon and any other type the unknown-file icon.
            String extension = ActivityUtil.getFileExtension(attachment.getFileTitle());
            String fileType = attachment.getFiletype();
            if (fileType.equals("0")) {// 文档
                viewHolder.ivIcon.setImageResource(R.drawable.file_html);
            } else if (fileType.equals("1")) {// 附件
                int resId = ActivityUtil.getImageResIdByExtension(extension);
                viewHolder.ivIcon.setImageResource(resId);
            } else {
                viewHolder.ivIcon.setImageResource(R.drawable.file_unknow);
            }
            // Turns the title's escapes back into characters for display: &quot;, &lt; and &gt;
            // become the characters, and &transline; becomes a backslash.
            String fileTitle = attachment.getFileTitle().replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&transline;", "\\").trim();
            viewHolder.tvTitle.setText(fileTitle);
            viewHolder.tvAuthor.setText("所有者：" + attachment.getFileAuthor());
            viewHolder.tvTime.setText("创建时间：" + attachment.getFileCreatetime());
            return convertView;
        }

    }
}
