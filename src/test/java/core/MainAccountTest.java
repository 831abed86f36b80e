/*
 * Tests Main.login and Main.reportPlotFinished against the account server from TestSupport. The
 * checks cover an unpaid account, a wrong user, a wrong or empty password, a reply echoing the
 * wrong rng and a report for an account the server doesn't know. The wrong-rng case uses a small
 * HttpServer set up inside that test.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import dto.GeneralException;
import dto.InvalidPasswordException;
import dto.InvalidRngException;
import dto.Plot;
import dto.User;
import dto.UserNotFoundException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MainAccountTest {

    @BeforeEach
    void signOut() throws Exception {
        TestSupport.startAccountServer();
        // Main.loggedInUser is static and shared across tests, so it is cleared before each test
        // so that an earlier login doesn't carry over.
        Main.loggedInUser = null;
    }

    @Test
    void signInShowsTheUnpaidAccount() throws Exception {
        User user = Main.login(TestSupport.EMAIL, TestSupport.PASSWORD);

        assertEquals(user, Main.loggedInUser);
        assertEquals(TestSupport.EMAIL, user.getEmail());
        assertEquals(0, user.getPlotsRemaining());
        assertEquals("ltc1qstandin0topup0address0farmer0000000", user.getLTCAddr());
        assertNotNull(user.getLoginHeader());
        // The account has 0 plots remaining, so it is signed in but not licensed to run.
        assertFalse(Main.isAppLicensedToRun());
    }

    @Test
    void signInErrors() {
        assertThrows(UserNotFoundException.class, () -> Main.login("nobody@example.com", TestSupport.PASSWORD));
        assertThrows(InvalidPasswordException.class, () -> Main.login(TestSupport.EMAIL, "wrong"));
        assertThrows(InvalidPasswordException.class, () -> Main.login(TestSupport.EMAIL, ""));
        // None of the failed logins sets loggedInUser.
        assertNull(Main.loggedInUser);
    }

    @Test
    void aReplyWithAnotherRngIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A well-formed user reply whose rng is 1, while Main sends a SecureRandom long that
            // matches 1 only with a chance of 1 in 2⁶⁴.
            byte[] reply = "{\"email\":\"a@b.c\",\"plotsRemaining\":9,\"LTCAddr\":\"x\",\"rng\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The previous server property is saved and put back in the finally block, so later tests
        // reach TestSupport's server again.
        String standIn = System.getProperty("accountServer");
        System.setProperty("accountServer", "http://localhost:" + server.getAddress().getPort());
        try {
            assertThrows(InvalidRngException.class, () -> Main.login("a@b.c", "pw"));
            assertNull(Main.loggedInUser);
        } finally {
            System.setProperty("accountServer", standIn);
            server.stop(0);
        }
    }

    @Test
    void aPlotReportTakesTheServersAnswer() throws Exception {
        TestSupport.signInPaid();
        User before = Main.loggedInUser;
        Main.reportPlotFinished(new Plot(), before);

        // The report replaces the signed-in User with a new object built from the server's reply,
        // which keeps the previous login header.
        assertNotSame(before, Main.loggedInUser);
        assertEquals(0, Main.loggedInUser.getPlotsRemaining());
        assertEquals(before.getLoginHeader(), Main.loggedInUser.getLoginHeader());

        User stranger = new User("nobody@example.com", 5, "", 0);
        stranger.setLoginHeader("Basic bm9ib2R5QGV4YW1wbGUuY29tOng=");
        // An account the server doesn't know gets an error reply, which becomes a
        // GeneralException.
        assertThrows(GeneralException.class, () -> Main.reportPlotFinished(new Plot(), stranger));
    }
}
