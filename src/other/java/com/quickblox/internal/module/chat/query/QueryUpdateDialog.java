/*
 * Builds the PUT request to chat/Dialog/{id} that updates a dialog. It sends an optional new name
 * and one key/value pair for each rule in the update builder, on top of the base parameters.
 */
package com.quickblox.internal.module.chat.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.helper.GenericQueryRule;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.internal.module.custom.request.QBCustomObjectUpdateBuilder;
import com.quickblox.internal.module.custom.request.QueryRule;

import java.util.Map;

public class QueryUpdateDialog extends QueryAbsDialog {
    private final String dialogId;
    private final String dialogName;
    private final QBCustomObjectUpdateBuilder dialogRequestBuilder;

    public QueryUpdateDialog(String dialogId, String dialogName, QBCustomObjectUpdateBuilder dialogRequestBuilder) {
        this.dialogId = dialogId;
        this.dialogName = dialogName;
        this.dialogRequestBuilder = dialogRequestBuilder;
    }

    @Override
    protected void setParams(RestRequest queryRequest) {
        super.setParams(queryRequest);
        Map<String, Object> params = queryRequest.getParameters();

        // A null name is not sent, so the dialog's current name stays.
        if (dialogName != null) {
            params.put(Consts.DIALOG_NAME, dialogName);
        }

        if (dialogRequestBuilder != null) {
            for (GenericQueryRule gqr : dialogRequestBuilder.getRules()) {
                // Each rule is cast to QueryRule, so a rule of another GenericQueryRule type
                // throws ClassCastException. Rules that produce the same key overwrite one
                // another, and the last one wins.
                QueryRule qr = (QueryRule)gqr;
                params.put(qr.getRulesAsRequestParamUpdateQuery(), qr.getRuleAsRequestValue());
            }
        }
    }

    @Override
    public String getUrl() {
        // The dialog id becomes the last path segment of the URL.
        return buildQueryUrl(Consts.CHAT_ENDPOINT, Consts.DIALOG_ENDPOINT, dialogId);
    }

    @Override
    protected void setMethod(RestRequest queryRequest) {
        queryRequest.setMethod(RestMethod.PUT);
    }
}
