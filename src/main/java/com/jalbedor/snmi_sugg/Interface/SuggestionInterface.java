package com.jalbedor.snmi_sugg.Interface;

import android.app.Activity;

/**
 * 意见反馈提交结果的回调；实现类由 SuggestionActivity 按 "clzName" 用无参构造创建。
 */
public interface SuggestionInterface {

    /**
     * Called with the feedback Activity; success means the server answered with code 200.
     */
    void doReqSuccessed(Activity activity);

    void doReqFailed(Activity activity);
}
