/*
 * Builds the payment help list from two parallel string arrays, pairing question i with answer i
 * as a HelpModel holding one item. Resources come through Dorrevik.getInstance(), so the SDK must
 * be initialized; answers need at least as many entries as questions, or indexing throws.
 */
package com.dorrevik.help;

import android.content.res.Resources;

import com.dorrevik.Dorrevik;
import com.dorrevik.to.HelpItemTO;
import com.dorrevik.util.R;

import java.util.ArrayList;

/**
 * 充值帮助数据, 来自字符串资源
 */
public final class HelpData {
    public static ArrayList<HelpModel> getHelpList() {
        Resources resources = Dorrevik.getInstance().getContext().getResources();
        String[] questions = resources.getStringArray(R.array.dcn_help_questions);
        String[] answers = resources.getStringArray(R.array.dcn_help_answers);
        ArrayList<HelpModel> helpModels = new ArrayList<HelpModel>();
        for (int i = 0; i < questions.length; i++) {
            HelpModel model = new HelpModel();
            model.title = questions[i];
            HelpItemTO item = new HelpItemTO();
            item.content = answers[i];
            model.items.add(item);
            helpModels.add(model);
        }
        return helpModels;
    }
}
