/*
 * Turns a custom-objects REST response into a QBCustomObjectLimited holding a list of custom
 * objects and records its paging values. The response is first parsed as a page; if that page has
 * no item list, the deserializer switches to QBCustomObject, the same response is parsed again,
 * and the single object is wrapped as a one-item list. The limit and skip values, when present, go
 * into a QBTotalPaginator set on this parser.
 */
package com.quickblox.internal.module.custom.parsers;

import com.quickblox.core.result.QBTotalPaginator;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.exception.QBResponseException;
import com.quickblox.internal.core.parser.QBLimitedJsonParser;
import com.quickblox.internal.core.rest.RestResponse;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.model.QBCustomObjectLimited;

import java.util.ArrayList;

public class QBJsonParserGetCustomObjects extends QBLimitedJsonParser<ArrayList<QBCustomObject>> {

    public QBJsonParserGetCustomObjects(Query query) {
	super(query);
    }

    @Override
    protected Object parseJsonResponse(RestResponse response, Result result) throws QBResponseException {
	
	// The cast requires the parent parse to return a QBCustomObjectLimited.
	QBCustomObjectLimited customObjectLimited = (QBCustomObjectLimited) super.parseJsonResponse(response, result);
	
	// No item list in the response: parse it again as a single object and wrap it in a list
	if (customObjectLimited.getItems() == null) {
	    // This is set before the second parse so that call reads the same response as one
	    // QBCustomObject.
	    setDeserializer(QBCustomObject.class);
	    // The limit and skip of this new page are whatever a new QBCustomObjectLimited holds.
	    customObjectLimited = new QBCustomObjectLimited();
	    QBCustomObject customObject = (QBCustomObject) super.parseJsonResponse(response, result);
	    
	    ArrayList<QBCustomObject> qbCustomObjects = new ArrayList<QBCustomObject>();
	    qbCustomObjects.add(customObject);
	    customObjectLimited.setItems(qbCustomObjects);
	}
	
	QBTotalPaginator qbTotalPaginator = new QBTotalPaginator();
	Integer limit = customObjectLimited.getLimit();
	// A null limit or skip leaves the paginator's own value unchanged.
	if (limit != null) {
	    qbTotalPaginator.setLimit(limit);
	}
	Integer skip = customObjectLimited.getSkip();
	if (skip != null) {
	    qbTotalPaginator.setSkip(skip);
	}
	setQBPaginator(qbTotalPaginator);
	
	return customObjectLimited;
    }
}
