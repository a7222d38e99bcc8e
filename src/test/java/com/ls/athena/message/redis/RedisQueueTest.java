/*
 * Integration tests that drive RedisQueue, RedisMessageSender, RedisSplitSender and the factory
 * against live Redis servers, checking the far side with plain Jedis clients. setUp saves the
 * settings file that JndiHelper reads and hooks a handler onto the MessageQueueLog logger so tests
 * can assert on logged text; tearDown writes the saved settings back. Most tests call useAddresses
 * first, then either pop what a sending chain pushed or wait in next() for what the receiver put
 * on this test's received queue.
 */
package com.ls.athena.message.redis;

import static org.junit.Assert.*;

import com.ls.athena.core.EventProcessor;
import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.message.redis.alg.RandomAlg;
import com.ls.athena.message.redis.impl.RedisMessageReceiver;
import com.ls.athena.message.redis.impl.RedisMessageSender;
import com.ls.athena.message.redis.impl.RedisQueue;
import com.ls.athena.message.redis.impl.RedisSplitSender;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.athena.message.redis.utils.JndiHelper;
import com.ls.athena.message.redis.utils.MessageQueueLog;
import com.ls.athena.message.redis.utils.MyJedisPool;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/** Runs against the Redis servers named by the settings redis.jndi and redis.auth.jndi (see pom.xml). */
public class RedisQueueTest {
    /**
     * Both values have the form host:port[:password], as redis() parses them, and are null if the
     * property is not set.
     */
    static final String JNDI = System.getProperty("redis.jndi");
    static final String AUTH_JNDI = System.getProperty("redis.auth.jndi");
    static final RedisFactory factory = new RedisFactory("test");
    /**
     * Synchronized because a handler is called on whichever thread logs.
     */
    static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
    static final Logger logger = Logger.getLogger(MessageQueueLog.class.getName());
    static File jndiFile;
    static String savedSettings;

    /**
     * JUnit creates a new test instance for each test method, so every test starts with an empty
     * received queue and its own receiver.
     */
    final BlockingQueue<MessageContext> received = new LinkedBlockingQueue<MessageContext>();
    final RedisMessageReceiver receiver = new RedisMessageReceiver(new MessageProcessor() {
        public void process(MessageContext context) {
            received.add(context);
        }
    });

    @BeforeClass
    public static void setUp() throws Exception {
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // the file that JndiHelper.init() reads: beside the classes folder
        jndiFile = new File(new File(JndiHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile(), "redis_jndi.properties");
        // Read before any test rewrites the file; readAllBytes throws if the file does not exist,
        // so it must be there before the run.
        savedSettings = new String(java.nio.file.Files.readAllBytes(jndiFile.toPath()), "UTF-8");
        // Only init here; start happens in useAddresses after the file has been written.
        JndiHelper.getInstance().init();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        JndiHelper.getInstance().stop();
        // The file is restored after the helper stops, so the next run's setUp reads the original
        // settings.
        write(savedSettings);
    }

    static void write(String settings) throws Exception {
        // FileWriter truncates the file, so the previous addresses are gone before the new text is
        // written.
        FileWriter out = new FileWriter(jndiFile);
        out.write(settings);
        out.close();
    }

    /** Writes the addresses into the settings file (null deletes it) and has JndiHelper poll it at once. */
    static void useAddresses(String jndies) throws Exception {
        Thread.sleep(20);
        if (jndies == null)
            assertTrue(jndiFile.delete());
        else
            write("redis_jndi=" + jndies + "\n");
        JndiHelper.getInstance().stop();
        JndiHelper.getInstance().start();
        // Gives the restarted helper time to load the file before the test sends or receives.
        Thread.sleep(500);
    }

    static Jedis redis(String jndi) {
        String[] parts = jndi.split(":");
        Jedis jedis = new Jedis(parts[0], Integer.parseInt(parts[1]));
        // For example "h:6379:pw" connects to h on 6379 and then authenticates with pw; a two-part
        // address skips auth.
        if (parts.length > 2)
            jedis.auth(parts[2]);
        return jedis;
    }

    /** Pops what a sending queue pushed, decoded as the receiving side does. */
    static Object pop(Jedis jedis, String queueName) throws Exception {
        // brpop waits up to 5 seconds and returns null on timeout, otherwise the key followed by
        // the value, which is why the value is at index 1.
        List<byte[]> result = jedis.brpop(5, BytesCoverUtil.getBytes(queueName));
        assertNotNull("nothing pushed to " + queueName, result);
        return BytesCoverUtil.coverToValueBySelf(result.get(1));
    }

    RedisQueue startReceiving(String queueName) throws Exception {
        RedisQueue queue = new RedisQueue(receiver, factory, queueName, true);
        queue.start();
        return queue;
    }

    /** The chain of the example: split sender, message sender, sending queue. */
    RedisSplitSender startSending(String queueName) throws Exception {
        // Tests stop only this outer sender; stoppedSenderDropsItsConnections shows that stopping
        // it reaches the queue.
        return new RedisSplitSender(startMessageSender(queueName));
    }

    RedisMessageSender startMessageSender(String queueName) throws Exception {
        RedisMessageSender sender = new RedisMessageSender(new RedisQueue(receiver, factory, queueName, false));
        sender.start();
        return sender;
    }

    static void process(EventProcessor sender, Object content) throws Exception {
        MessageContext context = new MessageContext();
        context.setContent(content);
        sender.process(context);
    }

    Object next() throws Exception {
        // A 10-second limit; null means nothing arrived, and the assertion fails with a message.
        MessageContext context = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", context);
        return context.getContent();
    }

    @Test
    public void sendPushesTheEncodedObjectToTheQueueList() throws Exception {
        useAddresses(JNDI);
        Jedis jedis = redis(JNDI);
        jedis.del("test.send");
        RedisMessageSender sender = startMessageSender("test.send");
        // The message sender is used directly, so the whole list travels as one serialized value,
        // and the decoded copy equals the original because List.equals compares element by
        // element.
        process(sender, new ArrayList<Object>(Arrays.<Object>asList("a", 1)));
        assertEquals(Arrays.<Object>asList("a", 1), pop(jedis, "test.send"));
        sender.stop();
    }

    @Test
    public void receiveDrainsABurstInBatchesEachInItsOwnContext() throws Exception {
        useAddresses(JNDI);
        Jedis jedis = redis(JNDI);
        jedis.del("test.receive");
        RedisQueue queue = new RedisQueue(receiver, factory, "test.receive", true);
        // A read count of 2 with five items pushed makes the receive side go through more than one
        // read.
        queue.setPipelineReadCount(2);
        queue.start();
        byte[][] items = new byte[5][];
        for (int i = 0; i < items.length; i++)
            items[i] = BytesCoverUtil.converToDataBySelf(Integer.valueOf(i));
        // LPUSH with several values inserts them left to right, so items[4] ends at the head and
        // items[0] at the tail, which is why the loop expects 0, 1, 2, 3, 4 in that order.
        jedis.lpush(BytesCoverUtil.getBytes("test.receive"), items);
        List<MessageContext> contexts = new ArrayList<MessageContext>();
        for (int i = 0; i < items.length; i++) {
            contexts.add(received.poll(10, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(i), contexts.get(i).getContent());
        }
        // Five distinct objects show that no context was reused between items or between reads.
        assertEquals(5, new HashSet<MessageContext>(contexts).size()); // MessageContext has identity equals
        queue.stop();
    }

    @Test
    public void splitSenderSendsEachElementOfAnArrayAndOtherContentAsItIs() throws Exception {
        useAddresses(JNDI);
        Jedis jedis = redis(JNDI);
        jedis.del("test.split");
        RedisSplitSender sender = startSending("test.split");
        // The array is split into "a" and 2, each sent on its own, while "c" is not an array and
        // is sent as it is; the three pops return them in that order.
        process(sender, new Object[] { "a", 2 });
        process(sender, "c");
        assertEquals("a", pop(jedis, "test.split"));
        // The literal 2 is boxed to an Integer for assertEquals(Object, Object) and equals the
        // deserialized Integer.
        assertEquals(2, pop(jedis, "test.split"));
        assertEquals("c", pop(jedis, "test.split"));
        sender.stop();
    }

    @Test
    public void monitorQueueHandsOnEveryItemOfABurstAsText() throws Exception {
        useAddresses(JNDI);
        redis(JNDI).del("MONITOR_MESSAGE_QUEUE");
        RedisQueue queue = startReceiving("MONITOR_MESSAGE_QUEUE");
        // Plain strings are pushed with no serialization, and next() must still hand them back as
        // text, oldest first: "three" is at the head after LPUSH, yet "one" comes first.
        redis(JNDI).lpush("MONITOR_MESSAGE_QUEUE", "one", "two", "three");
        assertEquals("one", next());
        assertEquals("two", next());
        assertEquals("three", next());
        queue.stop();
    }

    @Test
    public void sendsGoRoundRobinOverTheAddresses() throws Exception {
        // The comma joins the two servers into one address list.
        useAddresses(JNDI + "," + AUTH_JNDI);
        Jedis plain = redis(JNDI), auth = redis(AUTH_JNDI);
        plain.del("test.balance");
        auth.del("test.balance");
        RedisSplitSender sender = startSending("test.balance");
        process(sender, new Object[] { 1, 2, 3, 4 });
        // The four elements must alternate between plain and auth, starting with plain; any pop
        // times out and fails if a server got fewer than two.
        assertNotNull(pop(plain, "test.balance"));
        assertNotNull(pop(auth, "test.balance"));
        assertNotNull(pop(plain, "test.balance"));
        assertNotNull(pop(auth, "test.balance"));
        sender.stop();

        RandomAlg random = new RandomAlg();
        boolean[] seen = new boolean[3];
        // 300 draws over 3 indexes; for a uniform pick, the chance of never drawing one of them is
        // about 3·(2/3)^300, which is negligible.
        for (int i = 0; i < 300; i++)
            seen[random.getIndex(3)] = true;
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void addressesFollowTheSettingsFile() throws Exception {
        useAddresses(JNDI);
        Jedis plain = redis(JNDI), auth = redis(AUTH_JNDI);
        plain.del("test.file");
        auth.del("test.file");
        RedisSplitSender sender = startSending("test.file");
        process(sender, "a");
        assertEquals("a", pop(plain, "test.file"));

        useAddresses(AUTH_JNDI);
        process(sender, "b");
        assertEquals("b", pop(auth, "test.file"));

        useAddresses(AUTH_JNDI + "\\u12"); // caught while rewritten: it fails to load, the addresses stay
        process(sender, "b2");
        assertEquals("b2", pop(auth, "test.file"));

        // With the file deleted there is no address left, so the send can only log its failure.
        useAddresses(null);
        logged.clear();
        process(sender, "c");
        // Passing logged.toString() as the message shows every captured line if the check fails.
        assertTrue(logged.toString(), logged.toString().contains("send redis Message failure. queueName=test.file"));
        sender.stop();
    }

    @Test
    public void passwordConnectionIsRebuiltAfterADrop() throws Exception {
        useAddresses(AUTH_JNDI);
        RedisQueue queue = startReceiving("test.reconnect");
        RedisSplitSender sender = startSending("test.reconnect");
        process(sender, "before");
        assertEquals("before", next());

        Jedis auth = redis(AUTH_JNDI);
        // The match relies on the queue's connections using the queue name as their client name;
        // the regex pulls out the addr field to kill each one.
        for (String client : auth.clientList().split("\n"))
            if (client.contains(" name=test.reconnect "))
                auth.clientKill(client.replaceAll(".* addr=(\\S+) .*", "$1"));
        Thread.sleep(2000); // the writer sees the drop at its next ping
        process(sender, "after");
        // The long wait leaves room for the writer to notice the drop, rebuild and authenticate
        // its connection, and for the reader to reconnect.
        MessageContext context = received.poll(45, TimeUnit.SECONDS);
        assertNotNull("nothing received after the drop", context);
        assertEquals("after", context.getContent());
        sender.stop();
        queue.stop();
    }

    @Test
    public void factoryHandsOutOneCountedPoolPerAddress() throws Exception {
        // This test sets up its own factory and passes JNDI straight to it, without going through
        // the settings file.
        RedisFactoryImpl.register("pooled", new RedisFactoryImpl());
        RedisFactory pooled = new RedisFactory("pooled");
        JedisPool pool = pooled.getJedisClient(JNDI);
        assertTrue(pool instanceof MyJedisPool);
        // Asking twice for the same address returns the same pool and leaves it holding two
        // references.
        assertSame(pool, pooled.getJedisClient(JNDI));
        Jedis jedis = pool.getResource();
        assertEquals("PONG", jedis.ping());
        jedis.close();
        pooled.releaseJedisClient(JNDI);
        // The first release drops one of the two references, so the pool stays open; the second
        // release closes it.
        assertFalse(pool.isClosed());
        pooled.releaseJedisClient(JNDI);
        assertTrue(pool.isClosed());
        try {
            // A name that was never registered must fail with an exception that names it.
            new RedisFactory("unregistered").getJedisClient(JNDI);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("unregistered"));
        }
    }

    @Test
    public void stoppedSenderDropsItsConnections() throws Exception {
        useAddresses(JNDI);
        RedisQueue queue = new RedisQueue(receiver, factory, "test.stop", false);
        RedisMessageSender messageSender = new RedisMessageSender(queue);
        messageSender.start();
        // Stopping a new split sender around messageSender stops the chain down to the queue,
        // after which a send finds no send processor.
        new RedisSplitSender(messageSender).stop();
        logged.clear();
        queue.send("x");
        assertTrue(logged.toString(), logged.toString().contains("queueName=test.stop, has 0 send Processor."));
    }

    @Test
    public void logWritesThroughThePlatformLogger() {
        logged.clear();
        // The text goes through MessageQueueLog to the java.util.logging logger named after that
        // class, where the handler from setUp records it.
        MessageQueueLog.instance.log("hello log");
        assertEquals(Arrays.asList("hello log"), logged);
    }

    @Test
    public void receiverStopsABatchAtItsFirstEmptyPopAndDropsOtherContent() throws Exception {
        MessageContext context = new MessageContext();
        // The receiver is called directly with no Redis involved: it decodes "x", stops at the
        // null, and never reaches "y".
        context.setContent(Arrays.<Object>asList(BytesCoverUtil.converToDataBySelf("x"), null,
                BytesCoverUtil.converToDataBySelf("y")));
        receiver.process(context);
        context.setContent("not bytes");
        // Content that is not a list is dropped, so received must still be empty after "x" is
        // taken.
        receiver.process(context);
        assertEquals("x", next());
        assertTrue(received.isEmpty());
    }
}
