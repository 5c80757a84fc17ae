/*
 * Shared helpers for the chat tests: they configure the test servers, log the one process-wide
 * chat service in as user 1, open separate raw XMPP connections for other users, and wait on
 * queues that listener callbacks fill. A test calls loggedIn before it uses the service. It then
 * has its callbacks add to a BlockingQueue and reads that queue with next, which drops items that
 * do not match until a deadline passes.
 */
package com.quickblox.module.chat;

import static org.junit.Assert.assertTrue;

import com.quickblox.TestServers;
import com.quickblox.module.chat.listeners.LoginListener;
import com.quickblox.module.users.model.QBUser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/** The chat service logs in as user 1; the other side of each exchange is a plain connection of user 2, 3 or 4. */
final class ChatTests {

    /**
     * Upper bound in seconds for each wait; next turns it into milliseconds, so 10 becomes 10000.
     */
    static final int TIMEOUT_S = 10;

    interface Match<T> {
        boolean matches(T item);
    }

    static QBUser user(int id, String password) {
        QBUser user = new QBUser(id);
        user.setPassword(password);
        return user;
    }

    /** Logs the chat service in as user 1 and tells whether that succeeded. */
    static boolean login(QBChatService chat, String password) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener set the result; the latch's countDown
        // before await makes the write visible to the waiting thread.
        final boolean[] success = new boolean[1];
        chat.loginWithUser(user(1, password), new LoginListener() {
            @Override
            public void onLoginSuccess() {
                success[0] = true;
                done.countDown();
            }

            @Override
            public void onLoginError() {
                done.countDown();
            }
        });
        // A login error counts the latch down too, so a refused login returns false at once; only
        // silence from both callbacks fails here.
        assertTrue("login answered", done.await(TIMEOUT_S, TimeUnit.SECONDS));
        return success[0];
    }

    static QBChatService loggedIn() throws InterruptedException {
        TestServers.configure();
        QBChatService chat = QBChatService.getInstance();
        // The chat service is a single shared instance, so an existing session is reused rather
        // than logged in again.
        if (!chat.isLoggedIn()) {
            assertTrue(login(chat, TestServers.PASSWORD));
        }
        return chat;
    }

    static XMPPConnection connect(int userId) throws XMPPException {
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("localhost"));
        connection.connect();
        connection.login(TestServers.login(userId), TestServers.PASSWORD);
        return connection;
    }

    /** The first queued item that matches, skipping others; null after the timeout. */
    static <T> T next(BlockingQueue<T> queue, Match<T> match, long timeoutMs) throws InterruptedException {
        // The deadline is fixed once, so time spent on skipped items counts against the total:
        // with 10000 ms and an item skipped at 4000 ms, the next poll waits at most 6000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        // A zero or negative timeout never polls and returns null.
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            T item = queue.poll(left, TimeUnit.MILLISECONDS);
            // Items that do not match are removed from the queue and lost.
            if (item != null && match.matches(item)) {
                return item;
            }
        }
        return null;
    }

    static <T> T next(BlockingQueue<T> queue, Match<T> match) throws InterruptedException {
        return next(queue, match, TIMEOUT_S * 1000L);
    }
}
