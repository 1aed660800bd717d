/*
 * Starts the server app through the shared test base with chosen settings and checks the
 * WebContext it hands out: request replies and error statuses, multicast to every listener, mail
 * to a local GreenMail SMTP server, SQL on an in-memory H2 database, shared named values and
 * settings, and argument checks. Each test passes its settings to start as "key=value" strings.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.message.Message;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebContextTest extends ServerTestBase {
	@Test
	void sendRequest() throws Exception {
		ServerApp app;
		WebContext ctx;

		app = start();
		ctx = app.getWebServer();
		app.addListener("TEST.HELLO", req -> req.sendReply("hello " + req.getRequest().getText()));
		// TEST.SLOW never replies; it sleeps 2000 ms, past the 100 ms timeout below, which gives
		// -504.
		app.addListener("TEST.SLOW", req -> Thread.sleep(2000));
		assertEquals("hello bob", ctx.sendRequest("TEST.HELLO", "bob", 1000).getText());
		// With no listener for TEST.NOBODY the call still returns, as a reply with status -404
		// rather than an exception.
		assertEquals(-404, ctx.sendRequest("TEST.NOBODY", "bob", 1000).getStatus());
		assertEquals(-504, ctx.sendRequest("TEST.SLOW", "bob", 100).getStatus());
	}

	@Test
	void sendMulticast() throws Exception {
		ServerApp app;
		LinkedBlockingQueue<Message> received;

		app = start();
		received = new LinkedBlockingQueue<>();
		app.addListener("NEWS", req -> received.add(req.getRequest()));
		app.addListener("NEWS", req -> received.add(req.getRequest()));
		// Sent as "news" but expected at both "NEWS" listeners with "NEWS" as the ServiceName
		// label; the loop takes one copy per listener, and a poll that gives null after 5 s fails
		// the test.
		app.getWebServer().sendMulticast("news", "extra");
		for (int i = 0; i < 2; i++) {
			Message msg = received.poll(5, TimeUnit.SECONDS);
			assertEquals("extra", msg.getText());
			assertEquals("NEWS", msg.getLabel(Message.Label.ServiceName));
			assertEquals(Message.Type.Multicast, msg.getType());
		}
	}

	@Test
	void sendMail() throws Exception {
		GreenMail smtp;
		MimeMessage mail;
		int smtpPort;

		smtpPort = freePort();
		smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			start("webser.mail.alerts.host=127.0.0.1", "webser.mail.alerts.port=" + smtpPort, "webser.mail.alerts.from=webser@test.local",
					"webser.mail.alerts.to=ops@test.local").getWebServer().sendMail("alerts", "Disk", "Disk is full");
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			mail = smtp.getReceivedMessages()[0];
			assertEquals("Disk", mail.getSubject());
			assertEquals("ops@test.local", mail.getAllRecipients()[0].toString());
			assertEquals("Disk is full", mail.getContent().toString().trim());
		} finally {
			smtp.stop();
		}
	}

	@Test
	void executeSQL() throws Exception {
		WebContext ctx;

		// DB_CLOSE_DELAY=-1 keeps the H2 memory database alive between connections, so the table
		// made in one executeSQL call still exists in the next.
		ctx = start("webser.sqlpool.main.url=jdbc:h2:mem:webser;DB_CLOSE_DELAY=-1", "webser.sqlpool.main.user=sa", "webser.sqlpool.main.password=").getWebServer();
		ctx.executeSQL("main", conn -> conn.createStatement().execute("CREATE TABLE item (id INT, name VARCHAR(20))"));
		ctx.executeSQL("main", conn -> {
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO item VALUES (?, ?)")) {
				ps.setInt(1, 7);
				ps.setString(2, "pen");
				return ps.executeUpdate();
			}
		});
		assertEquals("pen", ctx.executeSQL("main", conn -> {
			try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM item WHERE id = ?")) {
				ps.setInt(1, 7);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			}
		}));
	}

	@Test
	void sharedValuesAndProperties() throws Exception {
		WebContext ctx;

		ctx = start("webser.custom=42").getWebServer();
		// Asking again with 9 still gives 5: the initial value only applies when the name is first
		// created, and assertSame shows one object per name.
		ctx.getSharedInteger("count", 1).set(5);
		assertEquals(5, ctx.getSharedInteger("count", 9).get());
		assertSame(ctx.getSharedString("name", "a"), ctx.getSharedString("name", "b"));
		assertEquals("a", ctx.getSharedString("name", "c").get());
		assertEquals(true, ctx.getSharedBoolean("flag", true).get());
		assertEquals(3L, ctx.getSharedLong("total", 3L).get());
		assertEquals("42", ctx.getProperty("webser.custom", "0"));
		assertEquals("0", ctx.getProperty("webser.other", "0"));
		assertEquals("42", ctx.getProperties().get("webser.custom"));
	}

	@Test
	void argumentChecks() throws Exception {
		WebContext ctx;

		ctx = start().getWebServer();
		// Blank or empty names give NullPointerException, a negative timeout
		// IllegalArgumentException.
		assertThrows(NullPointerException.class, () -> ctx.sendRequest(" ", "x", 100));
		assertThrows(IllegalArgumentException.class, () -> ctx.sendRequest("TEST.X", "x", -1));
		assertThrows(NullPointerException.class, () -> ctx.sendMulticast("", "x"));
		assertThrows(NullPointerException.class, () -> ctx.sendMail("", "s", "t"));
		assertThrows(NullPointerException.class, () -> ctx.sendMail("alerts", " ", "t"));
		// The null text fails before the unknown session is looked up, as the null executor does
		// before the unknown pool; with no mail or pool settings, both names give these exact
		// messages.
		assertThrows(NullPointerException.class, () -> ctx.sendMail("alerts", "s", null));
		assertEquals("Unknown mail session: alerts", assertThrows(IllegalArgumentException.class, () -> ctx.sendMail("alerts", "s", "t")).getMessage());
		assertThrows(NullPointerException.class, () -> ctx.executeSQL("main", null));
		assertEquals("Unknown SQL pool: main", assertThrows(IllegalArgumentException.class, () -> ctx.executeSQL("main", conn -> 1)).getMessage());
		assertThrows(NullPointerException.class, () -> ctx.getProperty("", "x"));
	}
}
