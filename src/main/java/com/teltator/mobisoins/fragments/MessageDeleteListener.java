/*
 * Runs when the user confirms deleting one message in the messages list. With a network it starts
 * the "SupprimeMessage" web-service task for that message's id, handing it the fragment and its
 * session. Without a network it only shows a toast.
 */
package com.teltator.mobisoins.fragments;

import android.content.DialogInterface;
import android.widget.Toast;

import com.teltator.mobisoins.R;
import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.utils.AppUtils;
import com.teltator.mobisoins.webservice.WsServiceTask;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listeneur de click sur le dialogue d'alerte à la suppression d'un message
 * 
 */
final class MessageDeleteListener implements DialogInterface.OnClickListener {

	final MessageInterne message;
	final MessagesFragment fragment;
	
	MessageDeleteListener(MessagesFragment fragment, MessageInterne message) {
		this.fragment = fragment;
		this.message = message;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is not checked, so any dialog button wired to this listener starts
		// the deletion.
		if (AppUtils.isNetworkAvailable(fragment.activity, false)) {
			// Appel du WebService
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			// The parameter map holds only strings, so the numeric id is converted with
			// String.valueOf.
			params.put("jsonMessageId",
					String.valueOf(message.getId()));
			new WsServiceTask(fragment.activity, fragment,
					fragment.getSession(),
					"SupprimeMessage", params).execute();
		} else {
			Toast.makeText(fragment.activity,
					R.string.must_be_connected_simple, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
