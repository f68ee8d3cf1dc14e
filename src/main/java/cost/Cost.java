package cost;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

public class Cost
    implements Runnable
{

    public Cost()
    {
        smsScheme = new byte[] {
            115, 109, 115, 58, 47, 47
        };
        phase = 0;
        productName = "";
    }

    public boolean isFree()
    {
        return false;
    }

    public void cost(int costType, int count, int costIndex, int type, int code, String text, String port)
    {
        sendCount = count;
        content = text;
        this.port = port;
        chargeType = type;
        chargeCode = code;
        confirmed = true;
        cancelled = false;
        (new Thread(this)).start();
    }

    public void run()
    {
        try
        {
            int i = 0;
            sendLoop:
            while(i < sendCount)
            {
                phase = 1;
                confirmed = false;
                listener.remindProcess(0, sendCount, 0);
                do
                {
                    if(confirmed)
                    {
                        waitPhase();
                        Thread.sleep(6000L);
                        phase = 2;
                        confirmed = false;
                        listener.remindProcess(i + 1, sendCount, 0);
                        do
                        {
                            if(confirmed)
                            {
                                waitPhase();
                                phase = 0;
                                listener.remindProcess(i + 1, sendCount, 0);
                                i++;
                                continue sendLoop;
                            }
                            Thread.yield();
                        } while(!cancelled);
                        return;
                    }
                    Thread.yield();
                } while(!cancelled);
                return;
            }
            listener.remindResult(0, (new StringBuffer()).append("\u611F\u8C22\u60A8\u4F7F\u7528\u901A\u4FE1\u8D26\u6237\u652F\u4ED8\u670D\u52A1\uFF0C\u8D2D\u4E70").append(productName).append("\u6210\u529F\uFF0C\u8D39\u7528").append(price).append("\u5143\u3002\u5BA2\u670D\uFF1A010-12345678-00\u3002").toString());
            return;
        }
        catch(Exception exception)
        {
            phase = 0;
            listener.remindResult(1, "\u7528\u6237\u60A8\u597D\uFF0C\u6B64\u624B\u673A\u53F7\u7801\u6682\u65F6\u65E0\u6CD5\u5B8C\u6210\u901A\u4FE1\u8D26\u6237\u652F\u4ED8\uFF0C\u8BF7\u7A0D\u540E\u518D\u8BD5\u6216\u4F7F\u7528\u5176\u4ED6\u652F\u4ED8\u65B9\u5F0F\u8D2D\u4E70\u3002\u611F\u8C22\u60A8\u7684\u652F\u6301\uFF0C\u8BE6\u60C5\u8BF7\u54A8\u8BE24006125880");
            return;
        }
    }

    private void waitPhase()
    {
    }

    public void init(MIDlet midlet, Display display, CostListener costlistener, Object obj, int appId, int channelId, int payType, int option, 
            String appName, String company, String servicePhone, String extra)
    {
        listener = costlistener;
    }

    public void continueCost(boolean flag)
    {
        if(!confirmed && flag)
            confirmed = true;
        else
        if(!flag)
            listener.remindResult(3, "\u60A8\u8FD8\u672A\u5B8C\u6210\u4ED8\u8D39\uFF0C|\u5EFA\u8BAE\u60A8\u7EE7\u7EED\u4ED8\u8D39\u3002");
    }

    public void giveUpCost()
    {
        listener.remindResult(4, "\u653E\u5F03");
        cancelled = true;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void initSmsData()
    {
    }

    public void flashSmsData(StringBuffer stringbuffer, int index, int fee, int costType, int costIndex)
    {
        String text = stringbuffer.toString();
        String parts[];
        // split the text at '|' separators
        if(text == null)
        {
            parts = null;
        } else
        {
            char chars[] = text.toCharArray();
            int count = 0;
            for(int i = 0; i < chars.length; i++)
                if('|' == chars[i])
                    count++;

            if(chars[chars.length - 1] != '|')
                count++;
            if(count == 0)
            {
                parts = new String[1];
                parts[0] = text;
            } else
            {
                int end = -1;
                String result[] = new String[count];
                for(int i = 0; i < result.length; i++)
                {
                    int start = end + 1;
                    if((end = text.indexOf('|', end + 1)) != -1)
                        result[i] = text.substring(start, end);
                    else
                        result[i] = text.substring(start);
                }

                parts = result;
            }
        }
        productName = parts[0];
        price = fee;
        if(phase == 0)
        {
            stringbuffer = new StringBuffer(parts[1]);
            stringbuffer.append("\u4f60\u5c06\u4f7f\u7528\u4e2d\u56fd\u79fb\u52a8\u901a\u4fe1\u8d26\u6237\u652f\u4ed8\u4e1a\u52a1\uff0c\u9700\u53d1\u9001\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u548c\u4e00\u6761\u6536\u8d39\u77ed\u4fe1\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5373\u540c\u610f\u541110658008\u53d1\u9001\u77ed\u4fe1\u786e\u8ba4\u8d2d\u4e70\u3002\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\uff1a010-12345678-00\u3002");
        } else
        if(phase == 1)
        {
            stringbuffer = new StringBuffer((new StringBuffer()).append("\u5c0a\u656c\u7684\u7528\u6237\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u5373\u540c\u610f\u541110658008\u53d1\u9001\u77ed\u4fe1\u786e\u8ba4\u8d2d\u4e70").append(productName).append("\uff0c\u8d39\u7528\u4e3a").append(fee).append("\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a010-12345678-00\u3002").toString());
        } else
        if(phase == 2)
        {
            stringbuffer = new StringBuffer((new StringBuffer()).append("\u5c0a\u656c\u7684\u7528\u6237\uff0c\u518d\u6b21\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u540c\u610f\u541110658008\u53d1\u9001\u77ed\u4fe1\u4ee5\u5b8c\u6210\u652f\u4ed8").append(productName).append("\uff0c\u8d39\u7528\u4e3a").append(fee).append("\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a010-12345678-00\u3002|\u4f60\u5c06\u9009\u62e9\u4f7f\u7528\u4e2d\u56fd\u79fb\u52a8\u901a\u4fe1\u8d26\u6237\u652f\u4ed8\u4e1a\u52a1").toString());
        }
        listener.changeSmsData(0, stringbuffer.toString(), 0);
    }

    public boolean isDesktopLink()
    {
        if(desktopLink() != null)
            return true;
        else
            return false;
    }

    public String desktopLink()
    {
        return null;
    }

    public String desktopLinkName()
    {
        return null;
    }

    private int sendCount;
    private int chargeType;
    private String port;
    private String content;
    private int chargeCode;
    private CostListener listener;
    private boolean confirmed;
    private boolean cancelled;
    private MessageConnection connection;
    private byte smsScheme[];
    private int phase;
    private String productName;
    private int price;
}
