/*
 * Implements a binary login protocol for game clients over HTTP POST. doPost can filter callers by
 * the first three octets of the X-Real-IP header. It then reads a four-byte request header whose
 * second byte picks the operation, and dispatches to a static handler that reads the rest of the
 * body and builds its reply in a buffer. send prefixes each reply with a six-byte header holding
 * the lengths and the op code. The handlers share the encKey and getUrl helpers, and bindPhone162
 * and getpassword163 share the static phone_num/phoneSum rotation. A handler that hits an
 * exception returns null, and the response then has no body.
 */
package loginserver;

import common.Config;
import common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Formatter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("serial")
public class AccountServlet extends HttpServlet
{
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException
    {
        // GET ignores the request and always writes the same UTF string under a custom content
        // type.
        resp.setContentType("game/ha");
        DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
        dos.writeUTF("#kdkjsdf#人整合哈");
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Without this header, or with Config.ipfilter off, no filtering happens and login
        // receives a null ip.
        String ip1 = req.getHeader("X-Real-IP");
        if (StringUtils.isNotEmpty(ip1)&&Config.ipfilter){
            String ip=StringUtils.substringBeforeLast(ip1, ".");
            if (Config.ips.get(ip) == null){
                resp.setContentType("sky/http");
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                Config.insertBreakIP(ip1);
                return;
            }
        }
        // Request header layout: one ignored byte, the op byte, then an ignored short. read()
        // returns an unsigned value from 0 to 255, so ops 161 to 163 match directly.
        DataInputStream dis = new DataInputStream(req.getInputStream());
        dis.read();
        int op = dis.read();
        dis.readShort();
        // An unknown op leaves response null, which gives status 200 with an empty body.
        byte[] response = null;
        switch (op)
        {
            case 2:
                response = regUser(dis);
                break;
            case 3:
                response = login(dis, ip1);
                break;
            case 161:
                response = updatePassword161(dis);
                break;
            case 162:
                response = bindPhone162(dis);
                break;
            case 163:
                response = getpassword163(dis);
                break;
        }
        resp.setContentType("sky/http");
        if (response != null)
        {
            resp.setContentLength(response.length);
            resp.getOutputStream().write(response, 0, response.length);
        }
    }


    /**
     * The body holds, in order: name, password, unionId as decimal text, user agent, a version
     * byte and an sdk byte. The reply's first byte is 4 when the version is below
     * Config.loginversion, followed by the download URL. It is 1 when login fails, and 5 plus a
     * message for states 1 and 2. Otherwise it is 0 or 3, followed by the session key and the
     * server list.
     */
    public static byte[] login(DataInputStream dis, String ip)
    {
        try
        {
            String name = StringUtils.readUTF(dis);
            String password = StringUtils.readUTF(dis);
            int unionId = Integer.parseInt(StringUtils.readUTF(dis));
            String ua = StringUtils.readUTF(dis);
            // The user agent is cut to 20 characters before it is passed to UserService and built
            // into the session key.
            if (ua.length() >= 20) ua = ua.substring(0, 20);
            int version = dis.read();
            int sdk = dis.read();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            if (version < Config.loginversion)
            {
                dos.write(4);
                String url = getUrl(unionId, sdk);
                StringUtils.writeUTF(dos, url);
            }
            else
            {
                LoginBean login = UserService.login(name, password, unionId, ip, ua, 0, null);
                if (login == null)
                {
                    dos.write(1);
                }
                else
                {
                    if (login.getState() == 1)// 登陆消息部禁止登陆
                    {
                        dos.write(5);
                        StringUtils.writeUTF(dos, "此帐号禁止登录,如有疑问请与客户联系.谢谢");
                    }
                    else if (login.getState() == 2)// 封停
                    {
                        dos.write(5);
                        StringUtils.writeUTF(dos, "此帐号封停,如有疑问请与客户联系.谢谢");
                    }
                    else
                    {
                        // The byte is 0 when the client version equals Config.nowVersion,
                        // otherwise 3. In the 3 case the download URL is appended after the server
                        // list.
                        dos.write(Config.nowVersion == version ? 0 : 3);
                        StringUtils.writeUTF(dos, encKey(login.getId(), ua, unionId, sdk));
                        // The server count, line and online values are each written as one byte,
                        // so only their low 8 bits are sent.
                        dos.write(Config.servers.size());
                        for (Server s : Config.servers)
                        {
                            StringUtils.writeUTF(dos, s.name);
                            StringUtils.writeUTF(dos, s.ip);
                            dos.write(s.line);
                            dos.write(s.online);
                        }
                        if (Config.nowVersion != version)
                        {
                            String url = getUrl(unionId, sdk);
                            StringUtils.writeUTF(dos, url);
                        }
                    }
                    // This runs for any non-zero state while the version differs from nowVersion.
                    // It uses DataOutputStream.writeUTF rather than StringUtils.writeUTF.
                    if (login.getState() != 0 && Config.nowVersion != version)
                    {
                        String url = getUrl(unionId, sdk);
                        dos.writeUTF(url);
                    }
                }
            }
            dos.flush();
            return send(dos, 3, bos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body holds: unionId as text, user agent, version, sdk and a type byte. Only type 1
     * carries a name and password; for other types both stay null, and UserService.regUser
     * receives the nulls.
     */
    public static byte[] regUser(DataInputStream dis)
    {
        try
        {
            int unionId = Integer.parseInt(StringUtils.readUTF(dis));
            String ua = StringUtils.readUTF(dis);
            int version = dis.read();
            int sdk = dis.read();
            int type = dis.read();
            String name = null;
            String password = null;
            if (type == 1)
            {
                name = StringUtils.readUTF(dis);
                password = StringUtils.readUTF(dis);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            if (version < Config.loginversion)
            {
                dos.write(4);
                String url = getUrl(unionId, sdk);
                StringUtils.writeUTF(dos, url);
            }
            else
            {
                LoginBean login = UserService.regUser(name, password, unionId, ua);
                // regState 0 means success. The reply then carries the account name and the
                // readable password back to the client, followed by the key, the server list and,
                // for an outdated version, the URL. Any other regState sends only 1.
                if (login.regState == 0)
                {
                    dos.write(Config.nowVersion == version ? 0 : 3);
                    StringUtils.writeUTF(dos, login.getName());
                    StringUtils.writeUTF(dos, login.readTruePassword());
                    StringUtils.writeUTF(dos, encKey(login.getId(), ua, unionId, sdk));
                    dos.write(Config.servers.size());
                    for (Server s : Config.servers)
                    {
                        StringUtils.writeUTF(dos, s.name);
                        StringUtils.writeUTF(dos, s.ip);
                        dos.write(s.line);
                        dos.write(s.online);
                    }
                    if (Config.nowVersion != version)
                    {
                        String url = getUrl(unionId, sdk);
                        StringUtils.writeUTF(dos, url);
                    }
                }
                else
                    dos.write(1);
            }
            dos.flush();
            return send(dos, 2, bos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 修改密码
     * 
     * @param dis
     * @return
     */
    public static byte[] updatePassword161(DataInputStream dis)
    {
        try
        {
            String name = StringUtils.readUTF(dis);
            String oldP = StringUtils.readUTF(dis);
            String newP = StringUtils.readUTF(dis);
            int rs = 0;
            // Each of name, old password and new password is checked with validateLength(s, 12,
            // 1). Any failure sets rs to 1 and skips the service call.
            if (!StringUtils.validateLength(name, 12, 1) || !StringUtils.validateLength(oldP, 12, 1)
                    || !StringUtils.validateLength(newP, 12, 1)) rs = 1;
            // Success (0) requires the service to report a positive count. The reply then echoes
            // the new password after the status byte.
            if (rs == 0) rs = UserService.midNameAndPassowrd(name, newP, oldP, 0) > 0 ? 0 : 1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.write(rs);
            if (rs == 0) StringUtils.writeUTF(dos, newP);
            dos.flush();
            return send(dos, 161, bos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    public static byte[] bindPhone162(DataInputStream dis)
    {
        try
        {
            String name = StringUtils.readUTF(dis);
            String password = StringUtils.readUTF(dis);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The reply is 1 for an unknown name or a wrong password. It is 2 when the stored
            // phone already has at least 11 characters. It is 0 otherwise, followed by the next
            // rotating phone.num resource value.
            LoginBean bean = LoginDAO.getLoginBean(name);
            if (bean == null)
            {
                dos.write(1);
            }
            else if (!bean.readTruePassword().equals(password))
            {
                dos.write(1);
            }
            else
            {
                int rs = 0;
                if (bean.getPhone() != null && bean.getPhone().length() >= 11) rs = 2;
                dos.write(rs);
                if (rs == 0)
                {
                    // Resource keys rotate from 1 to phoneSum. For example, with phoneSum 3 the
                    // keys go phone.num1, phone.num2, phone.num3, then phone.num1 again.
                    if (phone_num > phoneSum) phone_num = 1;
                    StringUtils.writeUTF(dos, Config.getResKey("phone.num" + phone_num++));
                }
            }
            dos.flush();
            return send(dos, 162, bos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * One counter is shared by bindPhone162 and getpassword163, so their calls advance the same
     * rotation.
     */
    private static int phone_num = 1;
    /**
     * Read once when the class initializes. A non-numeric phoneSum value makes class
     * initialization fail.
     */
    private static int phoneSum = Integer.parseInt(Config.getResKey("phoneSum"));

    public static byte[] getpassword163(DataInputStream dis)
    {
        try
        {
            String name = StringUtils.readUTF(dis);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Only the name is checked, and no password is required. An unknown name gets an empty
            // UTF string; a known one gets the next rotating phone.num value.
            LoginBean bean = LoginDAO.getLoginBean(name);
            if (bean == null)// 用户名找不到返回空
            {
                StringUtils.writeUTF(dos, "");
            }
            else
            {
                if (phone_num > phoneSum) phone_num = 1;
                String str = Config.getResKey("phone.num" + phone_num++);
                StringUtils.writeUTF(dos, str);
            }
            dos.flush();
            return send(dos, 163, bos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    /**
     * Appends a tab after every value. For example, (42, "ua", 5, 1) becomes "42\tua\t5\t1\t",
     * which is then encrypted with a fixed key string.
     */
    private static String encKey(Object... objs)
    {
        StringBuilder sb = new StringBuilder();
        for (Object o : objs)
        {
            sb.append(o).append("\t");
        }
        return StringUtils.encrypt(sb.toString(), "LOGIN_KEY_PLACEHOLDER");
    }

    private static byte[] send(DataOutputStream dos, int op, ByteArrayOutputStream bos)
    {
        // Frame layout: a two-byte total length (payload plus 4), the byte 1, the op byte, a
        // two-byte payload length, then the payload. For a 10-byte payload with op 3 the header is
        // {0,14,1,3,0,10}. Lengths are kept to 16 bits.
        int len = dos.size() + 4;
        byte[] bb = new byte[6];
        bb[0] = (byte) (len >> 8 & 0xff);
        bb[1] = (byte) (len);
        bb[2] = 1;
        bb[3] = (byte) op;
        bb[4] = (byte) (dos.size() >> 8 & 0xff);
        bb[5] = (byte) (dos.size());
        return ArrayUtils.addAll(bb, bos.toByteArray());
    }

    public static String getUrl(int unionId, int sdk)
    {
        String url = Config.downloadurl;
        // unionId 1 gets a fixed URL. For any other unionId, Config.downloadurl is used as a
        // format string with nowVersion, sdk and 0 as its arguments.
        if (unionId == 1)
        {
            url = "http://sq.d.cn/wml/ngcs.jw?act=index&id=178";
        }
        else
        {
            url = (new Formatter()).format(url, Config.nowVersion, sdk, 0).toString();
        }
        return url;
    }
}
