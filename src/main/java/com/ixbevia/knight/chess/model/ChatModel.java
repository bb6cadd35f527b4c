/*
 * Keeps one lazily created shared DiscussArrayAdapter that callers fetch or replace.
 */
package com.ixbevia.knight.chess.model;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.adapters.DiscussArrayAdapter;

public class ChatModel {

	private static ChatModel model;
	
	/**
	 * This initializer runs when the singleton is first built, so SahModel.context must already be
	 * set before the first getInstance call.
	 */
	private DiscussArrayAdapter adapter=new DiscussArrayAdapter(SahModel.context, R.layout.listitem_discuss);
	
	public static ChatModel getInstance(){
		if(model==null){
			model=new ChatModel();
		}
		return model;
	}

	public DiscussArrayAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(DiscussArrayAdapter adapter) {
		this.adapter = adapter;
	}

}
