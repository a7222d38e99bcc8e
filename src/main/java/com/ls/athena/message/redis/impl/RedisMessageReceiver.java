/*
 * Turns raw Redis payloads into messages for a wrapped MessageProcessor. doCanFinish accepts
 * either a list of byte arrays or a single byte array. Each payload is decoded as a String when
 * the context has priority 410, or otherwise through BytesCoverUtil. It is then passed to the
 * processor in a new MessageContext built from the incoming one. Three static DebugWatch counters
 * record delivered, empty and unrecognised payloads; setSender keeps no reference to its argument.
 */
package com.ls.athena.message.redis.impl;

import com.ls.athena.core.MessageContext;
import com.ls.athena.core.MessageProcessor;
import com.ls.athena.core.basic.UnsettledMessageProcessor;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.ls.pf.base.utils.tools.component.pool.DebugWatch;

import java.util.List;

public class RedisMessageReceiver extends UnsettledMessageProcessor {
    private MessageProcessor processor;

    public RedisMessageReceiver(MessageProcessor processor) {
        this.processor = processor;
    }

    public void setSender(RedisBasicSender sender) {
    }

    @Override
    protected boolean doCanProcess(MessageContext context) throws Exception {
        return true;
    }

    /**
     * Static, so the counts are summed over every receiver instance.
     */
    private static DebugWatch watch = new DebugWatch("收到Redis消息数：", 5000);
    private static DebugWatch errorWatch = new DebugWatch("收到Redis空的消息数：", 5000);
    private static DebugWatch illegalWatch = new DebugWatch("收到非法消息数：", 5000);
    @Override
    protected final boolean doCanFinish(MessageContext context) throws Exception {
        Object obj = context.getContent();

        if(obj instanceof List) {
            List<Object> list = (List<Object>)obj;
            boolean hasData = false;
            for(Object bs : list) {
                // A null element ends the scan, so items after it are not delivered. If the first
                // element is null, the list is treated as empty.
                if(bs != null) {
                    hasData = true;
                    // Monitor queue items (priority 410) are plain text, as in the single-item case.
                    Object receiveObj = context.getPriority() == 410 ? new String((byte[])bs)
                            : BytesCoverUtil.coverToValueBySelf((byte[])bs);
                    watch.add(1);
                            try {
                                // Each item gets its own context, so the incoming context's
                                // content is not replaced by the item.
                                MessageContext newMC = new MessageContext(context);
                                newMC.setContent(receiveObj);
                                processor.process(newMC);
                            } catch(Exception e) {
                                // An exception from the processor propagates at once, and the
                                // remaining list items are skipped.
                                throw e;
                            }
                }
                else {
                    errorWatch.add(1);
                    break;
                }
            }
            // Returns false once at least one item was delivered, and true when nothing was.
            if(hasData) return false;
            else return true;
        }
        else if(obj instanceof byte[]) {
            Object receiveObj = null;
            if(context.getPriority() == 410) {
                // 监控队列的消息按原始文本处理
                receiveObj = new String((byte[])obj);
            }
            else {
                receiveObj = BytesCoverUtil.coverToValueBySelf((byte[])obj);
            }
            // Counted before processing, so a payload whose processing throws is still counted.
            watch.add(1);
                    try {
                        MessageContext newMC = new MessageContext(context);
                        newMC.setContent(receiveObj);
                        processor.process(newMC);
                        return false;
                    } catch(Exception e) {
                        throw e;
                    }

        }
        else {
            // Content that is neither a List nor a byte[] is counted and not processed.
            illegalWatch.add(1);
            return true;
        }
    }
}
