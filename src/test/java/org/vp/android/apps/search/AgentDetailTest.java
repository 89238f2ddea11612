/*
 * Drives the agent screens through the app against ApiServer, whose Store holds the agents,
 * contacts and leads that the assertions read back. The tests open the Connect screen or an agent
 * detail activity, then tap and type through helpers shared with ConnectTest. They check the
 * intents the app started, the messages passed to ok, the lead maps and contact agent ids in the
 * store, and the address-book writes Robolectric recorded. AppTest renews the app's singletons and
 * resets the server after every test, so a test that needs a signed-in user or a new buyer creates
 * one itself.
 */
package org.vp.android.apps.search;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.connect.fragments.PAAgentDetailFragment;

import java.util.Map;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.ConnectTest.assertStarted;
import static org.vp.android.apps.search.ConnectTest.back;
import static org.vp.android.apps.search.ConnectTest.choose;
import static org.vp.android.apps.search.ConnectTest.connect;
import static org.vp.android.apps.search.ConnectTest.hinted;
import static org.vp.android.apps.search.ConnectTest.lastLead;
import static org.vp.android.apps.search.ConnectTest.later;
import static org.vp.android.apps.search.ConnectTest.ok;
import static org.vp.android.apps.search.ConnectTest.row;
import static org.vp.android.apps.search.ConnectTest.selected;
import static org.vp.android.apps.search.ConnectTest.show;
import static org.vp.android.apps.search.ConnectTest.started;
import static org.vp.android.apps.search.ConnectTest.tapText;
import static org.vp.android.apps.search.ConnectTest.tapUp;
import static org.vp.android.apps.search.ConnectTest.type;

/** J51 the agent detail and its contact form, J52 the preferred agent, J53 the address book. */
public class AgentDetailTest extends AppTest {

    /** The agent screen that a listing's agent cell opens. */
    private static PAAgentDetailActivity agentScreen(String agent) {
        // Waits for the app to report itself initialized, so the activity is started only after
        // the boot from the API has finished.
        boot();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PAAgentDetailActivity.class);
        // The agent id travels as a string extra; "502" opens Ben Carter, as the tests below show.
        intent.putExtra("ARG_CD_AGENT", agent);
        PAAgentDetailActivity screen = AppDriver.start(intent);
        show(screen);
        return screen;
    }

    /** What the app wrote to the phone's address book. */
    private static String contactsAdded(Activity activity) {
        // Robolectric's shadow resolver records the batch operations applied under the contacts
        // authority, and these are what the tests inspect.
        java.util.List<?> ops = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // Returns an empty string when nothing was written, so callers can test isEmpty();
        // otherwise the list's text, which the tests search for "data1=" values.
        return ops.isEmpty() ? "" : ops.toString();
    }

    private static Store.Contact newBuyer() {
        // Creates a buyer who is not in the seeded data, so a test can watch this contact's agent
        // field change.
        return ApiServer.store().createContact("ann@example.com", "ann12345", "Ann", "Lee", 0);
    }

    @Test
    public void agentDetailCallsTextsMailsLinksAndShares() {
        ConnectActivity connect = connect();
        // tapText returns the screen's texts after the tap, so the assertion checks Alice's name,
        // the add button and her phone in that order.
        String alice = tapText(connect, "Alice Morgan");
        assertTrue(alice, alice.contains("Alice Morgan\nAdd to Contacts\n(802) 555-0101"));
        tapText(connect, "(802) 555-0101");
        // The dial URI drops the space, so "(802) 555-0101" becomes "tel:(802)555-0101"; the SMS
        // URI below is built the same way.
        choose("Contact Alice Morgan", "Call");
        assertStarted(Intent.ACTION_DIAL, "tel:(802)555-0101");
        tapText(connect, "(802) 555-0101");
        choose("Contact Alice Morgan", "Text Message");
        assertStarted(Intent.ACTION_VIEW, "sms:(802)555-0101");
        tapText(connect, "alice.morgan@pinecrest-realty.example");
        // The "@" of the address is percent-encoded as "%40" in the mailto URI.
        assertStarted(Intent.ACTION_SENDTO, "mailto:alice.morgan%40pinecrest-realty.example");
        tapText(connect, "https://pinecrest-realty.example/alice");
        assertStarted(Intent.ACTION_VIEW, "https://pinecrest-realty.example/alice");
        tapUp(connect.findViewById(R.id.facebookIcon));
        assertStarted(Intent.ACTION_VIEW, "https://facebook.example/alice.morgan");
        tapUp(connect.findViewById(R.id.linkedinIcon));
        assertStarted(Intent.ACTION_VIEW, "https://linkedin.example/alicemorgan");
        tapText(connect, "Share Alice's Link");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the server base plus "app/501"; 501 is Alice's agent id, the same id
        // the contact form's lead carries.
        assertEquals(ApiServer.base() + "app/501", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Find your next home with Alice Morgan", share.getStringExtra(Intent.EXTRA_SUBJECT));

        back(connect);
        String ben = tapText(connect, "Ben Carter");
        assertFalse(ben, ben.contains("https://"));
        assertEquals(View.GONE, connect.findViewById(R.id.facebookIcon).getVisibility());
        tapUp(connect.findViewById(R.id.twitterIcon));
        assertStarted(Intent.ACTION_VIEW, "https://twitter.example/bencarter");
    }

    @Test
    public void agentDetailOpensAboutTestimonialsListingsAndPhoto() {
        ConnectActivity connect = connect();
        tapText(connect, "Alice Morgan");
        assertTrue(tapText(connect, "About Me").contains("Alice has sold homes in Pinecrest for twenty years"));
        back(connect);
        // The count in each label matches what its page shows: "Listings for Sale (4)" opens a
        // page reading "4 Listings".
        String said = tapText(connect, "Testimonials (2)");
        assertTrue(said, said.contains("\"Alice found us the perfect house in two weeks.\" - Dana R."));
        back(connect);
        assertTrue(tapText(connect, "Listings for Sale (4)").contains("4 Listings"));
        back(connect);
        assertTrue(tapText(connect, "Sold Listings (2)").contains("2 Listings"));
        back(connect);

        // After show, tapping the agent image and advancing 2000 ms swaps the content for the
        // full-screen photo; tapping the photo swaps them back.
        show(connect);
        tapUp(connect.findViewById(R.id.agentImage));
        later(2000);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.fullScreenAgentPhotoContainer).getVisibility());
        assertEquals(View.GONE, connect.findViewById(R.id.contentContainer).getVisibility());
        tapUp(connect.findViewById(R.id.fullScreenAgentPhotoContainer));
        later(2000);
        assertEquals(View.VISIBLE, connect.findViewById(R.id.contentContainer).getVisibility());
    }

    @Test
    public void loggedInContactFormSendsALead() {
        // signIn stores the demo user's credentials, so the form sends a lead with that contact's
        // id and asks for no name or email.
        Store.Contact demo = signIn("demo@pinecrest.example");
        ConnectActivity connect = connect();
        type(connect, "Message", "");
        // Sending an empty message is refused with "Message is required"; the test then advances
        // 2000 ms before typing again.
        assertTrue(tapText(connect, "Send").contains("Message is required"));
        later(2000);
        type(connect, "Message", "Can we see 12 Oak St on Saturday?");
        tapText(connect, "Send");
        ok("Thank you, we will be in contact soon.");
        Map<String, Object> lead = lastLead();
        // Lead fields are strings: cd_Contact is the signed-in id, cd_Agent is 501 for Alice,
        // WL_ACTION is "0" and CI_DS_NOTES is the typed message.
        assertEquals(String.valueOf(demo.id), lead.get("cd_Contact"));
        assertEquals("501", lead.get("cd_Agent"));
        assertEquals("0", lead.get("WL_ACTION"));
        assertEquals("Can we see 12 Oak St on Saturday?", lead.get("CI_DS_NOTES"));

        // Going back to the Agents list and picking Ben makes the next lead carry cd_Agent "502".
        tapText(connect, "Agents");
        tapText(connect, "Ben Carter");
        type(connect, "Message", "Is the condo still for sale?");
        tapText(connect, "Send");
        ok("Thank you, we will be in contact soon.");
        assertEquals("502", lastLead().get("cd_Agent"));
        assertEquals("Is the condo still for sale?", lastLead().get("CI_DS_NOTES"));
    }

    @Test
    public void loggedOutContactFormCreatesAnAccountThatStaysLoggedIn() {
        ConnectActivity connect = connect();
        tapText(connect, "Chloe Nguyen");
        // "ann@" fails the email check, and the assertion below proves no lead reached the store.
        type(connect, "Email", "ann@");
        tapText(connect, "Send");
        ok("You must provide a valid email.");
        assertEquals(0, ApiServer.store().leads.size());

        type(connect, "First name", "Ann");
        type(connect, "Last name", "Lee");
        type(connect, "Email", "ann@example.com");
        tapText(connect, "Send");
        ok("Thank you, we will be in contact soon.");
        // The send both created the contact, with Chloe's id 503 as its agent, and stored a lead
        // for agent 503.
        Store.Contact ann = ApiServer.store().byEmail("ann@example.com");
        assertEquals(503, ann.agent);
        assertEquals("503", lastLead().get("cd_Agent"));
        String form = show(connect);
        // After the send the form shows only the message field under "Contact Chloe", with no
        // Email field, because the new account is now signed in.
        assertTrue(form, form.contains("Contact Chloe\nMessage") && hinted(connect, "Email") == null);

        // Validating the account and settling shows the keystore holds the new contact's id and
        // hashed password.
        AccountHelper.getInstance().validateAccount(RuntimeEnvironment.getApplication());
        AppDriver.settle();
        assertEquals(String.valueOf(ann.id), DataManager.getInstance().getClientId());
        assertEquals(ann.hashedPass(), HashMapHelper.getString(KeystoreUserPass.getInstance().load(RuntimeEnvironment.getApplication()), "hashedPass"));
    }

    @Test
    public void loggedInBuyerHeartsAnAgentFromTheList() {
        Store.Contact ann = newBuyer();
        signIn(ann.email);
        ConnectActivity connect = connect();
        // Before any heart, the signed-in buyer lands on the Agents tab.
        assertTrue(selected(connect, "Agents"));
        tapUp(row(connect, "Ben Carter").findViewById(R.id.heart));
        ok("Ben Carter is now your preferred agent.");
        // The heart in Ben's row sets this store contact's agent to 502, and the app then starts a
        // new Connect screen.
        assertEquals(502, ann.agent);
        // AppDriver.follow hands back the activity the app started; it opens on "My Agent" and
        // shows Ben's email.
        ConnectActivity again = AppDriver.follow();
        String mine = show(again);
        assertTrue(selected(again, "My Agent"));
        assertTrue(mine, mine.contains("ben.carter@pinecrest-realty.example"));
    }

    @Test
    public void loggedOutHeartInTheListOpensRegistrationWithThatAgent() {
        ConnectActivity connect = connect();
        tapUp(row(connect, "Chloe Nguyen").findViewById(R.id.heart));
        // A logged-out heart opens registration with the agent field already filled with the row's
        // agent.
        assertEquals("Chloe Nguyen", hinted(connect, "Choose your agent (optional)").getText().toString());
        type(connect, "First name", "Bo");
        type(connect, "Last name", "Park");
        type(connect, "Email", "bo@example.com");
        type(connect, "Password", "bo123456");
        tapText(connect, "Create Account");
        later(2000);
        // Creating the account gives the new contact agent 503, and the app starts a Connect
        // screen that shows Chloe as "My Agent".
        assertEquals(503, ApiServer.store().byEmail("bo@example.com").agent);
        ConnectActivity again = AppDriver.follow();
        assertTrue(show(again), selected(again, "My Agent") && texts(again).contains("chloe.nguyen@pinecrest-realty.example"));
    }

    @Test
    public void loggedOutHeartAsksForAnAccountWithThePickedAgent() {
        PAAgentDetailActivity screen = agentScreen("502");
        tapUp(screen.findViewById(R.id.heartIcon));
        // The detail screen's heart fills the agent field with Ben, but the pick made in the
        // picker wins: the account is created with 503, not 502.
        assertEquals("Ben Carter", hinted(screen, "Choose your agent (optional)").getText().toString());
        tapUp(hinted(screen, "Choose your agent (optional)"));
        tapText(screen, "Chloe Nguyen");
        assertEquals("Chloe Nguyen", hinted(screen, "Choose your agent (optional)").getText().toString());
        type(screen, "First name", "Ann");
        type(screen, "Last name", "Lee");
        type(screen, "Email", "ann@example.com");
        type(screen, "Password", "ann12345");
        assertTrue(tapText(screen, "Create Account").contains("An account has been created for Ann Lee"));
        later(2000);
        assertEquals(503, ApiServer.store().byEmail("ann@example.com").agent);
        // After the account is made, the agent screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTurnedAgentScreenShowsTheAgentOnce() {
        boot();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PAAgentDetailActivity.class).putExtra("ARG_CD_AGENT", "502");
        // Two recreations must still leave exactly one PAAgentDetailFragment, so a turn may not
        // add a second agent fragment on top of the restored one.
        PAAgentDetailActivity screen = startAndTurn(intent, 2);
        assertTrue(show(screen), show(screen).contains("Ben Carter\nAdd to Contacts\n"));
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PAAgentDetailFragment).count());
    }

    @Test
    public void addToContactsWhenAllowed() {
        signIn("demo@pinecrest.example");
        // With WRITE_CONTACTS granted first, "Add to Contacts" writes at once; the recorded
        // operations hold the name and phone as data1 values.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ConnectActivity connect = connect();
        tapText(connect, "Add to Contacts");
        ok("Alice Morgan has been added to your address book.");
        String added = contactsAdded(connect);
        assertTrue(added.contains("data1=Alice Morgan") && added.contains("data1=(802) 555-0101"));
    }

    @Test
    public void addToContactsAsksForThePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        PAAgentDetailActivity screen = agentScreen("502");
        String[] contacts = {Manifest.permission.WRITE_CONTACTS};
        tapText(screen, "Add to Contacts");
        ok("You must allow this app access to your contacts in order to add this agent");
        // Request code 10 is asked for, and the test delivers the answer itself through
        // onRequestPermissionsResult.
        assertEquals(10, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(10, contacts, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows "Add contact denied." and nothing is written.
        ok("Add contact denied.");
        assertTrue(contactsAdded(screen).isEmpty());

        tapText(screen, "Add to Contacts");
        ok("You must allow this app access to your contacts in order to add this agent");
        // The permission is granted in the shadow before the grant result is delivered, so the app
        // holds it when it writes; settling lets the write and its message happen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        screen.onRequestPermissionsResult(10, contacts, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.settle();
        ok("Ben Carter has been added to your address book.");
        assertTrue(contactsAdded(screen).contains("data1=Ben Carter"));
    }
}
