/*
 * Builds the POST request that creates a chat dialog, adding name, type code and occupant ids to
 * the base parameters. With no dialog only the base parameters are sent.
 */
package com.quickblox.internal.module.chat.query;

import android.text.TextUtils;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.chat.Consts;
import com.quickblox.module.chat.model.QBDialog;

import java.util.ArrayList;
import java.util.Map;

public class QueryCreateDialog extends QueryAbsDialog {

    private QBDialog qbDialog;

    public QueryCreateDialog(QBDialog qbDialog) {
        this.qbDialog = qbDialog;
    }

    @Override
    protected void setParams(RestRequest queryRequest) {
        super.setParams(queryRequest);
        Map<String, Object> parameters = queryRequest.getParameters();


        if (qbDialog != null) {

            parameters.put(Consts.DIALOG_NAME, qbDialog.getName());
            // The dialog type must be set, or getCode throws NullPointerException.
            parameters.put(Consts.DIALOG_TYPE, qbDialog.getType().getCode());

            ArrayList<Integer> occupants = qbDialog.getOccupants();

            // A null or empty occupant list leaves the occupants parameter out entirely.
            if (occupants != null && occupants.size() > 0) {
                // if few ids, converting it to String that looks like '12,13' for send correctly
                String stringOccupants = TextUtils.join(",", occupants);

                parameters.put(Consts.DIALOG_OCCUPANTS, stringOccupants);
            }
        }
    }

    @Override
    protected void setMethod(RestRequest queryRequest) {
        queryRequest.setMethod(RestMethod.POST);
    }
}
