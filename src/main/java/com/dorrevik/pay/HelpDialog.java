/*
 * Recharge help dialog: the constructor inflates the help layout, makes the back area close the
 * dialog, styles the ExpandableListView and fills it from HelpData.getHelpList through a new
 * HelpAdapter. reloadHelp and resetAdapter repeat the same styling and build a fresh adapter over
 * a freshly fetched help list each time. Of the two, only reloadHelp also expands the first group.
 * The shown state lives in the inflated views and in the current adapter and list fields.
 */
package com.dorrevik.pay;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.dorrevik.CallbackListener;
import com.dorrevik.help.HelpAdapter;
import com.dorrevik.help.HelpData;
import com.dorrevik.help.HelpModel;
import com.dorrevik.to.HelpItemTO;
import com.dorrevik.util.R;

import java.util.ArrayList;

/**
 * 充值帮助对话框
 */
final class HelpDialog extends Dialog implements View.OnClickListener {
    private CallbackListener callback;   //回调函数
    private Context context;
    private View contentView;
    /**
     * Replaced, not updated, each time the list is rebuilt.
     */
    private HelpAdapter helpAdapter;  //帮助适配器
    private HelpItemTO helpItem; //帮助项实体
    private ArrayList<HelpModel> helpModels; //帮助模型
    private LinearLayout helpPane;  //返回区域
    private LayoutInflater inflater;
    private Handler handler;
    private ExpandableListView expandableListView;

    /**
     * @param context 上下文
     * @param theme   主题
     */
    public HelpDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(R.layout.dcn_recharge_help, null);
        setContentView(contentView);
        helpPane = (LinearLayout) contentView.findViewById(R.id.dcn_recharge_help_back);
        helpPane.setOnClickListener(this);
        expandableListView = (ExpandableListView) contentView.findViewById(R.id.expandableListView);
        expandableListView.setCacheColorHint(0); // 避免拖动时列表背景变黑
        expandableListView.setDivider(new ColorDrawable(0)); // 分割item的线
        expandableListView.setVerticalFadingEdgeEnabled(false); // 取消滑动头部的阴影
        expandableListView.setSelector(new ColorDrawable(0)); // 去掉选中背景
        expandableListView.setGroupIndicator(null); // 去掉箭头
        // The help list is fetched once here, so later changes to the help data appear only when a
        // new adapter is installed.
        helpModels = HelpData.getHelpList();
        helpAdapter = new HelpAdapter(this.context, helpModels);
        expandableListView.setAdapter(helpAdapter);
        helpAdapter.notifyDataSetChanged();
    }

    /**
     * 重新加载帮助并展开第一项
     */
    private void reloadHelp() {
        // Each call replaces both the list and the adapter, and setting a new adapter drops any
        // groups the old one had expanded, so expanding group 0 afterwards is needed to show the
        // first item open.
        helpModels = HelpData.getHelpList();
        helpAdapter = new HelpAdapter(context, helpModels);
        expandableListView.setCacheColorHint(0); // 避免拖动时列表背景变黑
        expandableListView.setDivider(new ColorDrawable(0)); // 分割item的线
        expandableListView.setVerticalFadingEdgeEnabled(false); // 取消滑动头部的阴影
        expandableListView.setSelector(new ColorDrawable(0)); // 去掉选中背景
        expandableListView.setGroupIndicator(null); // 去掉箭头
        expandableListView.setAdapter(helpAdapter);
        expandableListView.expandGroup(0); // 张开第一项
    }

    /**
     * 重新设置帮助
     */
    private void resetAdapter() {
        // Same rebuild as reloadHelp, but every group stays collapsed and notifyDataSetChanged is
        // called on the new adapter.
        expandableListView.setCacheColorHint(0); // 避免拖动时列表背景变黑
        expandableListView.setDivider(new ColorDrawable(0)); // 分割item的线
        expandableListView.setVerticalFadingEdgeEnabled(false); // 取消滑动头部的阴影
        expandableListView.setSelector(new ColorDrawable(0)); // 去掉选中背景
        expandableListView.setGroupIndicator(null); // 去掉箭头
        helpModels = HelpData.getHelpList();
        helpAdapter = new HelpAdapter(context, helpModels);
        expandableListView.setAdapter(helpAdapter);
        helpAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Only the back area registers this listener in this dialog, so this check is the only
        // click handled.
        if (id == R.id.dcn_recharge_help_back) { // 单击监听事件
            dismiss();
        }
    }
}
