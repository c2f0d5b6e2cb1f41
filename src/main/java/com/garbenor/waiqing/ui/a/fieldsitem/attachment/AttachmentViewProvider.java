/*
 * Builds the list row for an attachment field in an InfoItemAdapter list. The row has a name
 * label, an optional add-attachment button and a nested list of attached files. getView takes the
 * click listener from item.mExtra and the file list from the item's DataContext. It hands both,
 * together with the editable flag, to the inner AttachmentAdapter. That adapter shows each file's
 * name and formatted size and sends delete and preview taps back to the same listener.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.attachment;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.AttachmentCustomFieldsItemCreator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * 附件显示的ViewProvider
 */
public class AttachmentViewProvider implements InfoItemAdapter.FillItemViewProvider {

    @Override
    public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_fields_item, parent, false);
        }

        TextView tvAddAttachment = (TextView) convertView.findViewById(R.id.tvAddAttachment);
        // The button's original text colors are stored in its tag on first use, so a non-required
        // row can restore them after a recycled view was tinted with the required color.
        if (tvAddAttachment.getTag() == null) {
            tvAddAttachment.setTag(tvAddAttachment.getTextColors());
        }
        LinearListView gvAttachments = (LinearListView) convertView.findViewById(R.id.gvAttachments);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        tvName.setText(item.mName);
        // The label color comes from the adapter's provider and depends only on whether the field
        // is required.
        tvName.setTextColor(adapter.getNameColorProvider().getNameColor(item.isMustFit()));

        final AttachmentCustomFieldsItemCreator.AttachmentClickListener clickListener =
            (AttachmentCustomFieldsItemCreator.AttachmentClickListener) item.mExtra;
        final DataContext dataContext = item.mDataContext;
        // The list is looked up in the DataContext by the List class key and used without a type
        // check; a missing DataContext yields null, which hides the file list below.
        final List<AttachmentCustomFieldsItemCreator.AttachmentInfo> attachments = 
            dataContext != null ? dataContext.getItem(List.class) : null;

        // 设置添加附件按钮
        if (item.isFillItem()) {
            tvAddAttachment.setVisibility(View.VISIBLE);
            tvAddAttachment.setText("添加附件");
            // The tap only asks the listener to open a file chooser; the null check covers an item
            // whose mExtra holds no listener.
            tvAddAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.openFileChooser(v.getContext());
                    }
                }
            });
            // A required field tints the button with the same color a required name gets,
            // getNameColor(true).
            if (item.isMustFit()) {
                tvAddAttachment.setTextColor(adapter.getNameColorProvider().getNameColor(true));
            } else {
                tvAddAttachment.setTextColor((ColorStateList) tvAddAttachment.getTag());
            }
        } else {
            tvAddAttachment.setVisibility(View.GONE);
        }

        // 设置附件列表
        if (attachments == null || attachments.isEmpty()) {
            gvAttachments.setVisibility(View.GONE);
        } else {
            gvAttachments.setVisibility(View.VISIBLE);
            // A fresh adapter is built on each bind, so the nested list always shows the current
            // attachments and editable state.
            gvAttachments.setAdapter(new AttachmentAdapter(attachments, clickListener, item.isFillItem()));
        }

        return convertView;
    }

    private static class AttachmentAdapter extends BaseAdapter {
        private List<AttachmentCustomFieldsItemCreator.AttachmentInfo> mAttachments;
        private AttachmentCustomFieldsItemCreator.AttachmentClickListener clickListener;
        private boolean isFill;

        public AttachmentAdapter(List<AttachmentCustomFieldsItemCreator.AttachmentInfo> attachments, 
                                AttachmentCustomFieldsItemCreator.AttachmentClickListener listener,
                                boolean isFill) {
            mAttachments = attachments;
            clickListener = listener;
            this.isFill = isFill;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so nothing is inflated.
            return mAttachments != null ? mAttachments.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mAttachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids follow list order rather than identifying a
            // file.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item, parent, false);
            }

            final AttachmentCustomFieldsItemCreator.AttachmentInfo info = mAttachments.get(position);
            TextView tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            TextView tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);
            View btnDelete = convertView.findViewById(R.id.btnDelete);

            // Read-only rows hide the delete button, because removing a file only makes sense
            // while the field is being filled.
            if (!isFill) {
                btnDelete.setVisibility(View.GONE);
            }

            tvFileName.setText(info.fileName);
            tvFileSize.setText(formatFileSize(info.fileSize));

            // Both handlers capture this row's info, so the listener gets the exact attachment
            // object that was tapped.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.removeFile(info);
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.openFilePreview(info);
                    }
                }
            });

            return convertView;
        }

        /**
         * Uses 1024-based units with one decimal, e.g. 1023 gives "1023 B", 1536 gives "1.5 KB"
         * and 5242880 gives "5.0 MB"; String.format uses the default locale, so the decimal
         * separator can vary.
         */
        private String formatFileSize(long size) {
            if (size < 1024) {
                return size + " B";
            } else if (size < 1024 * 1024) {
                return String.format("%.1f KB", size / 1024.0);
            } else {
                return String.format("%.1f MB", size / (1024.0 * 1024.0));
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        return WUtils.equalsCheckClass(this, obj);
    }
}
