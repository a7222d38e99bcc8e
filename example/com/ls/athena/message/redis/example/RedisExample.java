package com.ls.athena.message.redis.example;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.message.redis.RedisFactory;
import com.ls.athena.message.redis.impl.RedisMessageReceiver;
import com.ls.athena.message.redis.impl.RedisMessageSender;
import com.ls.athena.message.redis.impl.RedisQueue;
import com.ls.athena.message.redis.impl.RedisSplitSender;
import com.ls.athena.message.redis.utils.JndiHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The host's part: reads redis_jndi.properties, prints what the queue named by the first argument
 * receives, and sends each line of standard input split on commas.
 */
public class RedisExample {

    public static void main(String[] args) throws Exception {
        String queueName = args[0];
        JndiHelper.getInstance().init();
        JndiHelper.getInstance().start();

        RedisFactory factory = new RedisFactory("example");
        RedisMessageReceiver receiver = new RedisMessageReceiver(new MessageProcessor() {
            public void process(MessageContext context) {
                System.out.println("received: " + context.getContent());
            }
        });
        RedisQueue receiveQueue = new RedisQueue(receiver, factory, queueName, true);
        // a sending queue hands nothing to its processor; it only stops it
        RedisQueue sendQueue = new RedisQueue(receiver, factory, queueName, false);
        RedisMessageSender messageSender = new RedisMessageSender(sendQueue);
        RedisSplitSender sender = new RedisSplitSender(messageSender);
        receiveQueue.start();
        messageSender.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            MessageContext context = new MessageContext();
            context.setContent(line.split(","));
            sender.process(context);
        }

        Thread.sleep(2000); // lets the writer push and the reader print what is still on its way
        sender.stop();
        receiveQueue.stop();
        JndiHelper.getInstance().stop();
        System.exit(0);
    }
}
