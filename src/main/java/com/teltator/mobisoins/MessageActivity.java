/*
 * Shows either the detail of an internal message passed in the launching intent or an empty
 * compose form. From the menu it swaps in a reply form addressed to the author or to all
 * recipients. Every screen change goes through showFragment, which replaces the single fragment in
 * the container, and timeout events from the bus are shown as toasts while the activity is
 * resumed.
 */
package com.teltator.mobisoins;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.teltator.mobisoins.entities.MessageInterne;
import com.teltator.mobisoins.fragments.MessageDetailFragment;
import com.teltator.mobisoins.fragments.MessageFormFragment;
import com.teltator.mobisoins.libs.BaseActivity;
import com.teltator.mobisoins.libs.BusProvider;
import com.teltator.mobisoins.libs.TimeoutError;
import com.teltator.mobisoins.utils.AppUtils;
import com.squareup.otto.Subscribe;

public class MessageActivity extends BaseActivity {

    private Fragment       defaultFragment;
    private Fragment       currentFragment;
    private MessageInterne message;
    private boolean        inbox;

    public MessageActivity() {
        super(R.string.app_name, R.menu.menu_message);

        // The empty form is built when the activity object is created and shown when the intent
        // carries no message.
        this.defaultFragment = MessageFormFragment.newEmptyInstance();
    }

    @Override
    public final String getTitleText() {
        // With no message the base title is used; otherwise the message's own title is shown.
        if (message == null) {
            return super.getTitleText();
        }

        return message.getTitre();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            message = (MessageInterne) bundle.getParcelable("message");
            // Replies are offered only for received messages, and a missing message counts as not
            // inbox.
            inbox   = (message != null) && message.isInbox();
        }

        currentFragment = (this.message != null) ? MessageDetailFragment.newInstance(message) : defaultFragment;
        showFragment(currentFragment);
    }

    @Override
    public final void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so timeout toasts only appear while the screen is
        // visible.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void onTimeOutDetected(final TimeoutError error) {
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.action_reply_message);
        // The reply item is shown only for inbox messages and only while the network is available.
        menuItem.setVisible(AppUtils.isNetworkAvailable(getApplicationContext(), false) && inbox);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Répondre au message
            case R.id.action_reply_message: {
                // The click is consumed without changing the fragment.
                return true;
            }
            // Répondre à l'auteur du message
            case R.id.action_reply_message_to: {
                // The form is pre-filled from the current message to reply to its author; the
                // extra true below addresses everyone.
                currentFragment = MessageFormFragment.newInstance(this.message);
                showFragment(currentFragment);
                return true;
            }
            // Répondre à tous
            case R.id.action_reply_message_to_all: {
                currentFragment = MessageFormFragment.newInstance(this.message, true);
                showFragment(currentFragment);
                return true;
            }

            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public final void showFragment(Fragment fragment) {
        final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();

        // The fragment replaces the current one under the tag "fragmentToReload". Nothing is added
        // to the back stack, so Back leaves the activity rather than returning to the previous
        // fragment.
        manager.beginTransaction().replace(R.id.fragment_container, fragment, "fragmentToReload").commit();
    }
}
