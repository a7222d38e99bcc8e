/*
 * Keeps a singleton list of Redis addresses, read from the comma-separated redis_jndi property,
 * and pushes them to registered RedisMessageProxy objects. init chooses the source: a classpath
 * resource named through setFileName, which is read once; a plain file with that name; or
 * redis_jndi.properties beside the code location. setFileName must precede init, and init must
 * precede addRedisMessageProxy. start schedules a timer that re-reads a plain file whenever its
 * modification time changes. Each proxy then gets only the difference between the old and new
 * lists.
 */
package com.ls.athena.message.redis.utils;

import com.ls.athena.message.redis.RedisMessageProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class JndiHelper {
    private static final String DEFAULT_FILENME = "redis_jndi.properties";
    private static final String keyName = "redis_jndi";
    private Timer timer;
    /**
     * Seconds between file checks; start multiplies by 1000 for Timer's milliseconds.
     */
    private int interval = 60;
    /**
     * Set by init only for a plain file, which the timer then watches.
     */
    private File file = null;
    /**
     * Current addresses; null means none. Each entry is split on ':' into two parts when logged.
     */
    private String[] jndies = null;
    private ArrayList<RedisMessageProxy> messageProxies = null;
    /**
     * Time seen at the last check. It starts at 0, which matches File.lastModified of a missing
     * file, so a file that never exists triggers nothing.
     */
    private long lastModified = 0;
    /**
     * True when the config came from a classpath resource; start and stop then do nothing.
     */
    private boolean fileInJar = false;
    private JndiHelper() {
    }

    public void init() {
        messageProxies = new ArrayList<RedisMessageProxy>();
        if(fileName != null) {
            URL url = this.getClass().getClassLoader().getResource(fileName);
            if (url != null)  {
                MessageQueueLog.instance.log("messageQueue jndi will contained in file:"+fileName);
                fileInJar = true;
                InputStream in = null;
                try {
                    Properties p=new Properties();
                    in = url.openStream();
                    p.load(in);
                    String jndies=p.getProperty(keyName);
                    MessageQueueLog.instance.log("from file read jndi string is "+jndies);
                    if(jndies != null)
                        this.jndies = jndies.split(",");
                    // With no key there are no addresses, and init returns with an empty proxy
                    // list.
                    if(this.jndies == null || this.jndies.length == 0)
                        return;
                    else {
                        for(int index = 0; index < this.jndies.length; index++) {
                            // An entry without ':' makes split(":")[1] throw. The catch below logs
                            // a read error, but this.jndies is already assigned and is kept.
                            System.out.println("*****redis URL===" + this.jndies[index].split(":")[0] + ":" + this.jndies[index].split(":")[1]);
                            MessageQueueLog.instance.log("*****redis URL===" + this.jndies[index].split(":")[0] + ":" + this.jndies[index].split(":")[1]);
                        }
                    }
                }catch(Exception e){
                    System.out.println("#### read messageQueue config in jarPath "+fileName+" occur error!");
                }
                finally {
                    if(in != null) {
                        try {
                            in.close();
                        }catch(Exception e1) {
                        }
                    }
                }
            }
            else {
                // A name not found on the classpath is taken as a file-system path, read later by
                // the timer.
                fileInJar = false;
                file = new File(fileName);
                MessageQueueLog.instance.log("#### messageQueue jndi will contained in file:"+fileName);
            }
        }
        else {
            fileInJar = false;
            // The jar or class directory this class was loaded from.
            URL url = JndiHelper.class.getProtectionDomain().getCodeSource().getLocation();
            String path = url.toString();
            if(path.startsWith("zip"))
                path = path.substring("zip:".length());
            else if(path.startsWith("file"))
                path = path.substring("file:/".length());
            else if(path.startsWith("jar"))
                path = path.substring("jar:file:/".length());
            try {
                // Turns percent escapes such as %20 back into the characters they stand for.
                path = URLDecoder.decode(path,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Drops the last character, then everything after the last '/'. For
            // "file:/opt/app/classes/", this gives "opt/app", so the final file is
            // "/opt/app/redis_jndi.properties". For "file:/opt/app/lib/x.jar", it gives
            // "/opt/app/lib/redis_jndi.properties".
            path = path.substring(0, path.length() - 1);
            int index = path.lastIndexOf("/");
            path = path.substring(0, index);
            String filePath = path + "/" + DEFAULT_FILENME;
            if(!filePath.startsWith("/"))
                filePath = "/"+filePath;
            file = new File(filePath);
            MessageQueueLog.instance.log("messageQueue jndi will contained in file:"+filePath);
            System.out.println("#### messageQueue jndi will contained in file:"+filePath);
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static JndiHelper instance = null;
    public static JndiHelper getInstance() {
        if(instance == null) {
            synchronized (JndiHelper.class) {
                if(instance == null)
                    instance = new JndiHelper();
            }
        }
        return instance;
    }

    private String fileName = null;
    /**
     * Null or empty names are ignored, and the previous name is kept. Only takes effect if called
     * before init.
     */
    void setFileName(String fileName) {
        if((fileName == null) || ("".equals(fileName)))
            return;
        this.fileName = fileName;
    }

    public void addRedisMessageProxy(RedisMessageProxy proxy) {
        // Shares the lock with updateRedisConnection, so a new proxy sees either the old list or
        // the new one, never a partly applied change.
        synchronized (this) {
            messageProxies.add(proxy);
            if(this.jndies != null) {
                for(String jndi : this.jndies) {
                    proxy.add(jndi);
                }
            }
        }
    }

    public void removeRedisMessageProxy(RedisMessageProxy proxy) {
        synchronized (this) {
            messageProxies.remove(proxy);
        }
    }

    /**
     * Case-insensitive, so "HOST:1" and "host:1" count as the same address.
     */
    private boolean contain(String key, String[] list) {
        for(String str : list) {
            if(key.equalsIgnoreCase(str))
                return true;
        }
        return false;
    }

    /**
     * Returns null for an absent key, which the caller treats as "no addresses". A file that fails
     * to open or load keeps the current addresses and is read again at the next tick.
     */
    private String[] parseFile() {
        FileInputStream fis = null;
        InputStream in = null;
        try{
            fis = new FileInputStream(this.file);
            in = new BufferedInputStream(fis);
            Properties p=new Properties();
            p.load(in);
            String jndies = p.getProperty(keyName);
            MessageQueueLog.instance.log("*******redis_jndi:"+p.getProperty(keyName));
            System.out.println("*******redis_jndi:"+p.getProperty(keyName));
            MessageQueueLog.instance.log("from file read jndi string is "+jndies);
            if(jndies == null)
                return null;
            else
                return jndies.split(",");
        }catch(Exception e){
            // -1 never equals a real modification time, which forces the next check to re-read.
            lastModified = -1;
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }catch(Exception e1) {
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                }catch(Exception e1) {
                }
            }
        }
        return this.jndies;
    }

    private void updateRedisConnection() {
        // File.lastModified gives 0 for a missing file.
        long lastModify = this.file.lastModified();
        if(lastModify == lastModified) {
            return;
        }
        lastModified = lastModify;
        String[] newJndies = null;
        // A deleted file (time 0) leaves newJndies null, so the branch below removes every address
        // from every proxy.
        if(lastModify > 0)
            newJndies = parseFile();
        synchronized (this) {
            if(jndies == null) {
                if(newJndies != null) {
                    for(RedisMessageProxy proxy : messageProxies) { // 之前没有，现在有了，则新增
                        for(String jndi : newJndies) {
                            proxy.add(jndi);
                        }
                    }
                }
            }
            else if(newJndies == null) {
                for(RedisMessageProxy proxy : messageProxies) { // 清除所有连接
                    for(String jndi : jndies) {
                        proxy.remove(jndi);
                    }
                }
            }
            else {
                // Example: old "a,b" and new "b,c" remove a and add c on each proxy, leaving b
                // untouched.
                for(RedisMessageProxy proxy : messageProxies) { // 比较新老配置，增删差异部分
                    for(String jndi : jndies) { // 如果老连接不在新连接中，则断开
                        if(!contain(jndi, newJndies))
                            proxy.remove(jndi);
                    }
                    for(String jndi : newJndies) { // 如果新连接不在老连接中，则新增
                        if(!contain(jndi, jndies))
                            proxy.add(jndi);
                    }
                }
            }
            // Replaced even when the new list is null, so a later file starts again from "add
            // everything".
            jndies = newJndies;
        }
    }

    private class TimerTick extends TimerTask {
        /**
         * Skips a tick while the previous one is still running. The first check avoids the lock,
         * and the check under the lock decides.
         */
        private boolean busy = false;
        @Override
        public void run() {
            if(busy)
                return;
            synchronized (this) {
                if(busy)
                    return;
                busy = true;
            }
            try {
                updateRedisConnection();
            }finally {
                busy = false;
            }
        }
    }

    private Timer getTimer() {
        if(timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public void start() {
        // Nothing is watched for a classpath resource, and a second start is ignored.
        if(fileInJar || timer != null)
            return;
        synchronized (this) {
            if(timer == null) {
                MessageQueueLog.instance.log("start listening jndi changed!");
                timer = getTimer();
                // The first check runs immediately on the timer thread, then every interval
                // seconds.
                timer.scheduleAtFixedRate(new TimerTick(), 0, interval * 1000);
            }
        }
    }


    public void stop() {
        if(fileInJar || timer == null)
            return;
        synchronized (this) {
            if(timer != null) {
                MessageQueueLog.instance.log("stop listening jndi changed!");
                // After cancel, the timer is discarded, so a later start builds a new one.
                // lastModified is kept, so an unchanged file is not re-read.
                timer.cancel();
                timer = null;
            }
        }
    }
}
