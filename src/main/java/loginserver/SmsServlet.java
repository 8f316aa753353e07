/*
 * Runs an SMS command service on a ten-second loop. StateThread calls handleNewMsg, which reads
 * each incoming message, checks the sender number and dispatches on the first digit. Binding or
 * password lookup goes over an HTTP GET to the configured httpServer, replies are queued through
 * sendMsg, and the handled rows are deleted. handleBadMsg then requeues failed outgoing messages.
 * sendMsg spreads replies over COM ports by rotating the static comIndex, and send_url leaves the
 * reply text in the static response_content, which getPassWord reads.
 */
package loginserver;

import common.Config;
import common.utils.DateUtils;
import common.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SmsServlet {
	
	public static final int binding_phone = 0;
	public static final int get_password = 1;
	public static final String badMsg = "帐号绑定失败,请确认您的输入信息! 飞天OL官网:wap.game.example 客服热线000-00000000";
	public static final String badMsg_1 = "找回密码失败,提交的账号不存在,或账号尚未绑定手机号,或您申请找回的手机号不是该账号绑定的手机号.wap.game.example";
	
	/**
	 * Next COM port number, from 1 up to smsComSum; sendMsg wraps it back to 1.
	 */
	private static int comIndex = 1;
	
	public static void handleNewMsg() throws SQLException{
		List<InBoxBean> ls = SmsDAO.getInBoxBean();
		if(ls==null){
			return;
		}
		//==========================================
		int index =0;
		// Holds the id of every row read, including rows skipped or deleted early, so the final
		// delete clears the whole batch.
		int [] ids = new int[ls.size()];
		for(InBoxBean inBoxBean:ls){
			ids[index++] = inBoxBean.getId();
			String msg = inBoxBean.getMsg();
			String phone = inBoxBean.getMbno();
			/*
			 * 打印日志
			 */
			flush("In phone:"+phone+"||msg:"+(msg==null?null:msg.replaceAll("#.*", "#***")));
			
			// The log line above masks everything from the first '#' on, so "0alice#pw" logs as
			// "0alice#***". A number shorter than two characters, or whose part after the first
			// two characters fails StringUtils.startCheck, is deleted at once with no reply.
			if(StringUtils.length(phone)<2||!StringUtils.startCheck(null,phone.substring(2,phone.length()))){
				//如果手机号不是正常值，丢弃该短信
				SmsDAO.deleteInBoxBean(inBoxBean.getId());
				continue;
			}
			try {
				if(StringUtils.isEmpty(msg)){
					//如果消息为空，忽略该消息
					continue;
				}
				handleMsg(msg,phone);
			} catch (NumberFormatException e) {
				// A message whose first character is not a digit gets the generic failure reply
				// and is deleted at once.
				sendMsg(phone,badMsg);
				SmsDAO.deleteInBoxBean(inBoxBean.getId());
				e.printStackTrace(flushError());
			}
		}
		// Deletes every row read this round; ids already removed above match no row.
		SmsDAO.deleteInBoxBean(ids);
	}

	/**
	 * Handles one message by its first digit; one that does not start with a digit throws
	 * NumberFormatException.
	 */
	public static void handleMsg(String msg,String phone) throws SQLException{
		// Only the first character picks the command: "0alice#pw" gives 0 (bind), "1alice" gives 1
		// (password) and "5x" is ignored. A leading '-' or a letter throws NumberFormatException,
		// which handleNewMsg handles.
		int code;
		
		if(msg.length()>1){
			code = Integer.parseInt(msg.substring(0, 1));
		}else{
			code = Integer.parseInt(msg);
		}
		
		switch(code){
		case binding_phone :binding_Phone(msg,phone);break;
		case get_password : getPassWord(msg,phone);break;
		default : break;
		}
	}
	/**
	 * 重发发送失败的短信
	 */
	public static void handleBadMsg() {
		List<BadOutBoxBean> ls = SmsDAO.getBadOutBoxBean();
		if(ls==null){
			return;
		}
		//=============================
		List<OutBoxBean> list = new ArrayList<OutBoxBean>();
		int index = 0;
		int [] ids = new int[ls.size()];
		// Rows without a number still sit in ids, so they are deleted without being resent.
		for(BadOutBoxBean badOut:ls){
			ids[index++] = badOut.getId();
			OutBoxBean out = new OutBoxBean();
			String phone_num = badOut.getMbno();
			if(phone_num==null)continue;
			out.setUsername("player");
			out.setMbno(phone_num);
			out.setMsg(badOut.getMsg());
			list.add(out);
		}
		//==========================================
		SmsDAO.insertOutBoxBean(list);
		// The delete runs whatever insertOutBoxBean returned.
		SmsDAO.deleteBadOutBoxBean(ids);
	}
	
	public static void binding_Phone(String msg,String phone) throws SQLException{
		try{
			//定义绑定新的手机号服务为:0帐号#密码
			msg = msg.substring(1, msg.length());
			// split drops trailing empty strings, so "alice#" gives one part and the failure
			// reply; parts after the second are ignored.
			String [] strs = msg.split("#");
			if(strs.length<2){
				sendMsg(phone,badMsg );
				return;
			}

			String name = strs[0];
			String password = strs[1];
			//带参数属性值
			String param = "action=bind&phone="+encodeParam(phone)+"&remark="+encodeParam(name)+"|"+encodeParam(password);
			int rs = send_url(param);
			if(rs==HttpURLConnection.HTTP_OK ){
				sendMsg(phone, "绑定成功!账号:" + name+ " 手机号:" + StringUtils.filter_86(phone)+" 飞天官网:wap.game.example");
			}else{
				sendMsg(phone,badMsg );
			}
		}catch(Exception e){
			e.printStackTrace(flushError());
		}

	}
	
	public static void getPassWord(String msg,String phone) throws SQLException{
		//定义找回密码服务为:1帐号
		String name = msg.substring(1, msg.length());
		if(StringUtils.isEmpty(name)){
			sendMsg(phone,badMsg );
			return;
		}
		//===================================
		String param = "action=getPassWord&name="+encodeParam(name)+"&phone="+encodeParam(phone);
		int rs = send_url(param);
		if(rs==HttpURLConnection.HTTP_OK ){
			// response_content was filled by send_url from this same call's HTTP 200 reply.
			sendMsg(phone, "账号:" + name  +" 密码:" + response_content+" 飞天官网:wap.game.example");
		}else{
			sendMsg(phone, badMsg_1);
		}
	}
	
	/**
	 * Read once at class load; a missing or non-numeric setting makes class initialization fail.
	 */
	public static int smsComSum = Integer.parseInt(Config.getResKey("smsComSum"));
	//==============sms request==============
	private static String urlStr;
    private static URL url;
    private static HttpURLConnection urlConnection;
    public static String response_content;
	//========================================
	public static void sendMsg(String phone_num ,String msg ){
		List<OutBoxBean> ls = new ArrayList<OutBoxBean>();
		OutBoxBean out = new OutBoxBean();
		out.setUsername("player");
		out.setMbno(phone_num);
		out.setMsg(msg);
		// comIndex can reach smsComSum+1 after the increment below, so the reset happens here.
		// With smsComSum 3, successive calls read sms.com1, sms.com2, sms.com3, then sms.com1
		// again.
		if(comIndex > smsComSum){
			comIndex = 1;
		}
		/*
		 * 打印日志
		 */
		flush("send phone:"+phone_num+"||msg length:"+(msg==null?0:msg.length())+"||com:"+comIndex);
		
		// The port comes from config key sms.com<n> parsed as an int, and comIndex advances after
		// it is read.
		out.setComPort(Integer.parseInt(Config.getResKey("sms.com"+(comIndex++ )) ));
		ls.add(out);
		SmsDAO.insertOutBoxBean(ls);
	}
	
	public static void runSmsThread(){
		new StateThread().start();
	}
	
	static class StateThread extends Thread{//每10秒读取一次状态
		@Override
		public void run() {
			while (true) {
				try {
					handleNewMsg();
					handleBadMsg();
				} catch (SQLException e) {
					e.printStackTrace(flushError());
				}finally{
					// Sleeping in finally makes every round wait ten seconds, including after an
					// SQLException.
					try {
						//收短信后睡眠10秒
						sleep(10 * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace(flushError());
					}
				}
			}
		}
	}
	
	/**
	 * Starts the polling thread and returns; that thread loops forever, so the JVM keeps running.
	 */
	public static void main(String[] args){
		flush("SmsServlet start... ");
		runSmsThread();
	}
	
	/**
	 * 发送Http请求 get
	 * @param param 请求参数
	 * @return response_code
	 */
	
	public static int send_url(String param){
		// Starts as 500 so a failure before getResponseCode still reports an error.
		int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
		try{
			String path=Config.getResKey("httpServer");
			url= new URL(path+"?"+param);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			code = urlConnection.getResponseCode();
			// A non-200 reply is logged with the remark value replaced by ***, hiding the password
			// it carries.
			if(code ==HttpURLConnection.HTTP_OK ){
				InputStream in = urlConnection.getInputStream();
				DataInputStream dis = new DataInputStream(in);
				// readUTF expects a two-byte length prefix followed by modified UTF-8, as written
				// by DataOutputStream.writeUTF.
				setResponse_content(dis.readUTF());
			}else{
				//==========日志输出==========
				flush("param:"+param.replaceAll("remark=[^&]*", "remark=***")+"||code:"+code);
			}
		}catch (Exception e) {
			code = HttpURLConnection.HTTP_INTERNAL_ERROR;
			e.printStackTrace(flushError());
		}finally{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return code;
	}
	
	private static void setResponse_content(String content){
		response_content = content;
	}
	
	private static String encodeParam(String value){
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	private static String logs_path = Config.getResKey("sms_logs_path");
	public static PrintWriter flushError(){
		// logs_path is joined to the date string directly, so its own trailing separator decides
		// whether the date becomes a subfolder.
		File f = new File (logs_path+DateUtils.getNowDate2()+"/error");
		if(!f.exists()){
			f.getParentFile().mkdirs();
		}
		try {
			// Opens in append mode with auto-flush and returns the writer unclosed for
			// printStackTrace, or null when the file cannot be opened.
			return new PrintWriter(new FileWriter(f,true),true);
		} catch (FileNotFoundException e) {
			System.out.println("无法打开日志文件:");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void flush(String logsStr){
		File f = new File (logs_path+DateUtils.getNowDate2()+"/logs");
		if(!f.exists()){
			f.getParentFile().mkdirs();
		}
		//============================
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f,true));
			
			StringBuilder sb = null;
			Object obj = null;
			int written = 0;
			// The queue only ever holds logsStr, so the loop writes one line and the
			// every-50-lines flush is not reached; the flush after the loop writes it out.
			ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<Object>();
			queue.offer(logsStr);
			while((obj = queue.poll())!=null){
				sb = new StringBuilder();
				sb.append(obj);
				sb.append("\n");
				bw.write(sb.toString());
				sb = null;
				if ((++written)%50==0){
					bw.flush();
				}
					
			}
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace(flushError());
		}finally{
			if (bw!=null){
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace(flushError());
				}
			}
		}
	}
	
}
