/*
 * Notice reply with opcode 80 that writes the notice type value and then the fields that type
 * needs. notice(session, msg) sends a plain type-0 message. The constructor sets only the type and
 * msg.
 */
package packets;

import network.UserSession;

import protocol.GameServerPacket;

public class SCNotice extends GameServerPacket {

	/** 0==普通滚动消息 */
	public final static int notice = 0;
	/** 1==确定消息 */
	public final static int sure = 1;
	/** 2==公告消息 */
	public final static int announcement = 2;
	/** 3==聊天消息 */
	public final static int syschat = 3;
	/** 4==任务消息 */
	public final static int task = 4;
	/** 5==成就消息 */
	public final static int achievement = 5;
	/** 6==上下线消息 */
	public final static int onlineOffline = 6;
	/** 7==开始倒数 */
	public final static int start = 7;

	public final static int ui = 11;

	/** 除开确定消息 其它消息 */
	private String msg;

	private int value;
	private long uuidTeamitem;
	private int itemId;
	/** 成就消息类型 */
	private int achievementType;
	/** 确认信息头 */
	private String title;
	/** 确认信息内容 */
	private String content;
	/** 确认面板右按钮 cmd 字符串 */
	private String rightCom;
	/** 确认面板左按钮 cmd 字符串 */
	private String leftCom;

	public SCNotice(UserSession sess, int value, String msg) {
		super(sess);
		this.value = value;
		this.msg = msg;
	}

	@Override
	protected int getOp() {
		return 80;
	}

	@Override
	public void runImpl() {

		write(value);
		// Types 0, 2, 4 and 10 send msg. Type 5 sends achievementType before msg. Type 1 sends
		// title, content and the right and left button commands. Type 7 sends a fixed text. Other
		// types, such as 3, 6 and 11, send only the type.
		switch (value) {

		case notice:
		case announcement:
		case task:
			writeUTF(msg);
			break;
		case achievement:
			write(achievementType);
			writeUTF(msg);
			break;
		case sure:
			writeUTF(title);
			writeUTF(content);
			writeUTF(rightCom);
			writeUTF(leftCom);
			break;
		case start:
			writeUTF("开始倒数");
			break;
		case 10:
			writeUTF(msg);
			break;
		default:

			break;
		}

	}

	public static void notice(UserSession session, String msg) {
		new SCNotice(session, notice, msg).send();

	}

}
