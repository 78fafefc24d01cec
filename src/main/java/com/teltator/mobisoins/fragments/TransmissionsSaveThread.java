package com.teltator.mobisoins.fragments;

import com.teltator.mobisoins.DossierActivity;
import com.teltator.mobisoins.entities.Transmission;
import com.teltator.mobisoins.entities.datasources.TransmissionDto;

import java.util.List;

import net.sqlcipher.SQLException;

import org.acra.ACRA;

/**
 * Saves transmissions off the UI thread, reloads them from the database, then posts the count back
 * to the UI thread.
 */
final class TransmissionsSaveThread extends Thread {

	final TransmissionsListFragment owner;
	final List list;

	TransmissionsSaveThread(TransmissionsListFragment f, List list) {
		owner = f;
		this.list = list;
	}

	@Override
	public final void run() {
		boolean refreshList = true;
		boolean social = false;

		if (owner.host != null && owner.host.social) {
			social = true;
		}

		// For a null or empty list, only the progress is dismissed; nothing is saved and no count
		// is posted.
		if (list == null || list.size() <= 0) {
			owner.dismissProgress();
			return;
		}

		// save these transmissions
		TransmissionDto ds = new TransmissionDto(((DossierActivity)owner.activity).getApplicationContext());
		ds.open();
		try {
			for (Transmission t : (List<Transmission>)list) {
				ds.insertOrUpdate(t, false);
			}
		} catch (SQLException e) {
			String errorStr = e.getMessage();
			refreshList = false;
			ACRA.getErrorReporter().handleException(e);
		} finally {
			ds.close();
		}

		// get list again
		if (refreshList) {
			// get list from database
			ds.open();
			// Reached only if every insert succeeded. Otherwise, or when the reload fails, the list
			// keeps the items passed in, and updateCount receives false.
			try {
				// The caller's list is cleared and refilled in place, so the owner sees the
				// reloaded rows.
				List reloaded = ds.getListByPatientId(owner.patient.getId(), owner.service.getId(), social);
				list.clear();
				list.addAll(reloaded);
			} catch (SQLException e) {
				String errorStr = e.getMessage();
				refreshList = false;
				ACRA.getErrorReporter().handleException(e);
			} finally {
				ds.close();
			}
		}

		// update entity
		owner.patient.updateTransmissions(list, social);

		// update ui
		final boolean flag = refreshList;
		((DossierActivity)owner.activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				owner.updateCount(flag, list.size());
			}
		});
	}
}
