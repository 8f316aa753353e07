/*
 * Serves admin-only HTTP requests that look up and change accounts. doGet first refuses any remote
 * address that Config.isAdminIp rejects. It then treats the "action" parameter as the name of a
 * public method on this class that takes (request, response), and invokes that method by
 * reflection. Each handler reads query parameters and calls LoginDAO. It answers with a
 * DataOutputStream UTF string, a Java-serialized List of row maps, or only a status code. Any
 * exception from the lookup or from a handler ends as status 500.
 */
package loginserver;

import common.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public class AccountGetServlet extends HttpServlet
{
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException
    {
        // The address check runs before any parameter is read, so a refused caller gets 403 with
        // an empty body.
        if (!Config.isAdminIp(req.getRemoteAddr()))
        {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try
        {
            String action = req.getParameter("action");
            // getMethod matches only public methods with exactly these two parameter types. A
            // missing or unknown action makes it throw, and the catch turns that into 500.
            Method m = AccountGetServlet.class.getMethod(action, HttpServletRequest.class, HttpServletResponse.class);
            if (m == null) throw new NoSuchMethodException("not found method " + action);
            // An exception thrown inside the handler arrives wrapped in InvocationTargetException
            // and is caught below like any other failure.
            m.invoke(this, req, resp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            resp.setStatus(500);
        }
    }

    /**
     * Expects remark as "name|password". For example, "bob|secret " yields name "bob" and ps
     * "secret ", which is trimmed before the comparison. The phone is set only when the password
     * matches, the account has no phone yet, and the update changed a row. Success returns 200
     * with an empty UTF string; every other outcome returns 500. A remark without "|" makes
     * substring(0, -1) throw, which doGet reports as 500.
     */
    public void bind(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String phone = req.getParameter("phone");
        String remark = req.getParameter("remark");
        String name = remark.substring(0, remark.indexOf("|"));
        String ps = remark.substring(remark.indexOf("|") + 1);

        LoginBean lb = LoginDAO.getLoginBean(name);
        if (lb != null && lb.readTruePassword().equals(ps.trim()))
        {
            if (StringUtils.isEmpty(lb.getPhone()))
            {
                int rs = LoginDAO.updatePhone(phone, lb.getId());
                if (rs > 0)
                {
                    resp.setStatus(200);
                    DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
                    dos.writeUTF("");
                    dos.flush();
                    return;
                }
            }
        }
        resp.setStatus(500);
    }

    public void seal(HttpServletRequest req, HttpServletResponse resp) throws SQLException
    {
        // The "name" parameter carries the numeric account id. Non-numeric input throws
        // NumberFormatException, which becomes 500. On success no status or body is written, so
        // the container's default 200 applies.
        int id = Integer.parseInt(req.getParameter("name"));
        int state = Integer.parseInt(req.getParameter("state"));
        LoginDAO.updateState(state, id);
    }

    public void search(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String name = req.getParameter("name");

        // Finds names by substring, using LoginDAO.searchName's LIKE. The whole list is serialized
        // with ObjectOutputStream into a buffer before it is written, so the client needs an
        // ObjectInputStream to read it.
        List<Map> list = LoginDAO.searchName(name);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(list);
        oos.flush();
        resp.getOutputStream().write(bao.toByteArray());
    }

    public void searchPhone(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String name = req.getParameter("phone");

        // Same encoding as search, but the phone must match exactly.
        List<Map> list = LoginDAO.searchPhone(name);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(list);
        oos.flush();
        resp.getOutputStream().write(bao.toByteArray());
    }
    /**
     * Returns the stored password in readable form, via readTruePassword, only when the name
     * exists, a phone is on file and the given phone equals it exactly. In every other case it
     * returns 500 with no body.
     */
    public void getPassWord(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String name = req.getParameter("name");
        String phone = req.getParameter("phone");

        LoginBean bean = LoginDAO.getLoginBean(name);
        if(bean== null || bean.getPhone()==null){
            resp.setStatus(500);
        }else {
            if(!bean.getPhone().equals(phone)){
                resp.setStatus(500);
            }else {
                DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
                dos.writeUTF(bean.readTruePassword());
                dos.flush();
            }
        }
    }
    public void updatePassWord(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String name = req.getParameter("name");
        String password = req.getParameter("password");
        LoginBean bean = LoginDAO.getLoginBean(name);
        // The id is looked up by name, and then both name and password are rewritten; LoginDAO
        // encrypts the password first. An unknown name leaves bean null, so getId throws and doGet
        // answers 500. The reply is the affected-row count as decimal text, for example "1".
        int result=LoginDAO.midNameAndPassword(name,password,bean.getId());
        DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
        dos.writeUTF(String.valueOf(result));
        dos.flush();
    }
    public void updatePhone(HttpServletRequest req, HttpServletResponse resp) throws SQLException, IOException
    {
        String name = req.getParameter("name");
        String phone = req.getParameter("phone");
        LoginBean lb = LoginDAO.getLoginBean(name);
        // Unlike bind, this overwrites any existing phone and does not check a password.
        int result = LoginDAO.updatePhone(phone, lb.getId());
        DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
        dos.writeUTF(String.valueOf(result));
        dos.flush();
    }
}
