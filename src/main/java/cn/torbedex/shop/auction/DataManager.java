/*
 * Stores auction records and key/value configuration entries in a file-based HSQLDB database under
 * the data directory, sharing one JDBC connection that getConnection reopens whenever it is null
 * or closed. The constructor runs init, which creates both tables and their id indexes when a
 * probe query fails, so every later read and write can assume the schema exists. Single-row
 * methods copy an Auction or Config to and from prepared statements column by column in a fixed
 * positional order. listAuction fills a QueryParam, builds a row query and a count query with the
 * two SQL builders, and binds the same filter values into both; insertAuction and listAuction pass
 * checked exceptions out unchecked through rethrow.
 */
package cn.torbedex.shop.auction;

import common.db.QueryParam;
import common.db.QueryParam.FilterType;
import common.db.QueryParam.OrderType;
import common.db.QueryParam.QueryFilter;
import common.db.QueryParam.QueryOrder;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every public data method goes through getConnection, so the database opens lazily again after
 * destory has closed it.
 */
public class DataManager {

	/**
	 * May be null, in which case log writes nothing.
	 */
	private PrintWriter logWriter;
	/**
	 * Set by the constructor to the given directory plus "/data", then used as the HSQLDB file
	 * path; a dir of "/opt/app" gives the URL "jdbc:hsqldb:file:/opt/app/data;shutdown=true".
	 */
	private String dataDir;
	private String tableName = "taobao_auction";
	/**
	 * The one connection shared by every query; connect replaces it and getConnection hands it
	 * out.
	 */
	private Connection connection;
	/**
	 * Used only by log to put a timestamp in front of each message.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DataManager(String dir, PrintWriter logWriter) throws ClassNotFoundException, SQLException {
		this.dataDir = dir + "/data";
		this.logWriter = logWriter;
		// init runs before the constructor returns, so a driver or SQL failure while opening or
		// creating tables comes out of the constructor itself.
		init();
	}

	private Connection getConnection() throws ClassNotFoundException, SQLException {
		// A connection closed by destory, or by HSQLDB shutting down, counts as missing and is
		// reopened here.
		if (connection == null || connection.isClosed()) {
			connect();
		}
		return connection;
	}

	/**
	 * init datasource ,table and index
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void init() throws ClassNotFoundException, SQLException {
		// Opens a fresh connection whether or not one is already held, replacing any earlier one.
		connect();
		PreparedStatement statement = null;
		try {
			Connection conn = getConnection();
			// isTableExisted answers false on any SQLException from its probe, so a missing table
			// leads to the CREATE below.
			if (!isTableExisted(tableName)) {
				String sql = "";
				log("create table=" + tableName);
				// Column order here does not matter to the mapping methods, which name their
				// columns explicitly and read them by position in that list.
				sql = "CREATE TABLE " + tableName + "(";
				sql += "id varchar(255) NOT NULL,";
				sql += "name varchar(1000) NOT NULL,";
				sql += "url varchar(255) NOT NULL,";
				sql += "category_id varchar(255),";
				sql += "category_name varchar(255),";
				sql += "ownId varchar(255) NOT NULL,";
				sql += "ownName varchar(255) NOT NULL,";
				sql += "qty int default 0 NOT NULL,";
				sql += "price REAL default 0 NOT NULL,";
				sql += "price1 REAL default 0 NOT NULL,";
				sql += "price2 REAL default 0 NOT NULL,";
				sql += "priceChange REAL default 0 NOT NULL,";
				sql += "bids int default 0 NOT NULL,";
				sql += "bidsChanage int default 0 NOT NULL,";
				sql += "favors int default 0 NOT NULL,";
				sql += "bidBegin DATETIME NOT NULL,";
				sql += "bidEnd DATETIME NOT NULL,";
				sql += "ahead varchar(4000),";
				sql += "change BOOLEAN  NOT NULL,";
				sql += "status int default 0 NOT NULL,";
				sql += "createDate DATETIME NOT NULL,";
				sql += "updateDate DATETIME NOT NULL,";
				sql += "version_i int default 0  NOT NULL,";
				sql += "updates_i int default 0  NOT NULL,";
				sql += "PRIMARY KEY(id) );";
				statement = conn.prepareStatement(sql);
				statement.executeUpdate();
				statement.close();
				log("create index1=" + tableName);
				// The index is declared unique on id, the same column as the primary key.
				statement = conn.prepareStatement(String.format("create unique index idx_%s_id on %s(id);", tableName,
						tableName));
				statement.executeUpdate();
				statement.close();
			}

		} finally {
			// Covers the case where an exception escapes between prepare and close; on the normal
			// path the statement is already closed, and closing a closed JDBC statement has no
			// effect.
			if (statement != null)
				statement.close();
		}

		// The same steps are repeated for the config table; the local tableName below shadows the
		// field so the block works on "config_table".
		try {
			Connection conn = getConnection();
			String tableName = "config_table";
			if (!isTableExisted(tableName)) {
				String sql = "";
				log("create table=" + tableName);
				sql = "CREATE TABLE " + tableName + "(";
				sql += "id varchar(255) NOT NULL,";
				sql += "value varchar(1000) NOT NULL,";
				sql += "status int default 0 NOT NULL,";
				sql += "createDate DATETIME NOT NULL,";
				sql += "updateDate DATETIME NOT NULL,";
				sql += "PRIMARY KEY(id) );";
				statement = conn.prepareStatement(sql);
				statement.executeUpdate();
				statement.close();
				log("create index1=");
				statement = conn.prepareStatement(String.format("create unique  index idx_%s_id on %s(id);", tableName,
						tableName));
				statement.executeUpdate();
				statement.close();
			}
		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * shut down the database and close the connection
	 * 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void destory() throws ClassNotFoundException, SQLException {
		Connection conn = null;
		try {
			// If the connection was already closed, getConnection reopens it first, so SHUTDOWN
			// always reaches an open connection.
			conn = getConnection();
			if (conn != null) {
				Statement statement = conn.createStatement();
				// SHUTDOWN makes HSQLDB write its files and close the database before the
				// connection itself is closed below.
				statement.execute("SHUTDOWN");
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Calls destory if the object is finalized, so a manager that was never explicitly shut down
	 * still sends SHUTDOWN when finalization runs.
	 */
	@Override
	protected void finalize() throws ClassNotFoundException, SQLException {
		destory();
	}

	private void connect() throws ClassNotFoundException, SQLException {
		// Loads the HSQLDB driver by name; ClassNotFoundException comes out when the driver is not
		// on the classpath.
		Class.forName("org.hsqldb.jdbcDriver");
		log("init datasource from=" + dataDir);
		// The shutdown=true property tells HSQLDB to close the database when its last connection
		// closes.
		connection = DriverManager.getConnection("jdbc:hsqldb:file:" + dataDir + ";" + "shutdown=true");
	}

	protected boolean isTableExisted(String table) throws ClassNotFoundException, SQLException {
		PreparedStatement statement = null;
		// The table name is joined straight into the SQL text, so it must be a plain identifier,
		// as both callers in init pass.
		String sql = "select 1 from " + table;
		ResultSet resultSet = null;
		try {
			statement = getConnection().prepareStatement(sql);
			resultSet = statement.executeQuery();
			// The row is not checked, so an empty table still counts as existing; only a failing
			// query means absent.
			resultSet.next();
		} catch (SQLException e) {
			// Every SQLException, not only a missing table, is logged and treated as absence.
			log(e.getMessage());
			return false;
		} finally {
			if (statement != null)
				statement.close();
		}
		return true;
	}

	private void log(String message) {
		if (logWriter != null) {
			// Each line is a timestamp in the pattern yyyy-MM-dd HH:mm:ss, a colon, then the
			// message.
			logWriter.println(dateFormat.format(new Date()) + ":" + message);
		}
	}

	/**
	 * get config value by key
	 * 
	 * @param key
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public String getConfigValue(String key) throws ClassNotFoundException, SQLException {
		// With a null default, a missing key yields null.
		return getConfigValue(key, null);
	}

	/**
	 * get config value by key
	 * 
	 * @param key
	 * @param defaultV
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public String getConfigValue(String key, String defaultV) throws ClassNotFoundException, SQLException {
		// getConfig gives null when no row matches, which selects the default.
		Config config = getConfig(key);
		if (config != null) {
			return config.getValue();
		}
		return defaultV;
	}

	/**
	 * get config by key
	 * 
	 * @param id
	 * @return config
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Config getConfig(String id) throws ClassNotFoundException, SQLException {
		// At most one row can match because id is the primary key.
		String sql = "select id,value,status,createDate,updateDate from " + "config_table" + " where id=?";
		PreparedStatement statement = null;
		Config config = null;
		try {
			Connection conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setString(1, id);
			ResultSet result = statement.executeQuery();
			if (result.next()) {
				config = new Config();
				config.setId(id);
				config.setId(result.getString(1));
				config.setValue(result.getString(2));
				config.setStatus(result.getInt(3));
				config.setCreateDate(result.getTimestamp(4));
				config.setUpdateDate(result.getTimestamp(5));
			}
			// Closed here on success and again in finally, where a second close has no effect.
			statement.close();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}

	/**
	 * set config by key and value
	 * 
	 * @param id
	 * @param value
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Config setConfig(String id, String value) throws ClassNotFoundException, SQLException {
		// Works as an upsert: a select by id, then either an update or an insert, run as separate
		// statements on the shared connection.
		String sql = "select id,value,status,createDate,updateDate from " + "config_table" + " where id=?";
		String insert = "insert into " + "config_table" + "(" + "id,value," + "status,createDate,updateDate)"
				+ " values (?,?,?,?,?);";
		String update = "update " + "config_table" + " set id=?,value=?," + "status=?,createDate=?,updateDate=?"
				+ " where " + "id" + " =?";
		PreparedStatement statement = null;
		Config config;
		try {
			Connection conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setString(1, id);
			ResultSet result = statement.executeQuery();
			// Existing row: status and createDate are kept from the database and only value and
			// updateDate change.
			if (result.next()) {
				config = new Config();
				config.setId(id);
				config.setId(result.getString(1));
				config.setValue(result.getString(2));
				config.setStatus(result.getInt(3));
				config.setCreateDate(result.getTimestamp(4));
				config.setUpdateDate(new Date());
				PreparedStatement state = conn.prepareStatement(update);
				state.setString(1, id);
				state.setString(2, value);
				state.setInt(3, config.getStatus());
				state.setTimestamp(4, new Timestamp(config.getCreateDate().getTime()));
				state.setTimestamp(5, new Timestamp(config.getUpdateDate().getTime()));
				state.setString(6, id);
				int ret = state.executeUpdate();
				// The returned Config gets the new value only when exactly one row was updated;
				// otherwise it still holds the stored value.
				if (ret == 1) {
					config.setValue(value);
				}
				state.close();
			} else {
				// New row: status is written as 0 and both dates are set to the current time.
				config = new Config();
				config.setId(id);
				config.setValue(value);

				// Each timestamp takes its own currentTimeMillis reading, so createDate and
				// updateDate can differ by a millisecond.
				config.setCreateDate(new Timestamp(System.currentTimeMillis()));
				config.setUpdateDate(new Timestamp(System.currentTimeMillis()));
				PreparedStatement state = conn.prepareStatement(insert);
				state.setString(1, id);
				state.setString(2, value);

				state.setInt(3, 0);
				state.setTimestamp(4, new Timestamp(config.getCreateDate().getTime()));
				state.setTimestamp(5, new Timestamp(config.getUpdateDate().getTime()));
				state.executeUpdate();
				state.close();
			}
			statement.close();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}

	/**
	 * 是否可以退出主程序，目前总是返回 true。
	 * 
	 * @return 总是 true
	 */
	public boolean canExit() {
		// No condition is checked; callers always get true.
		return true;
	}

	/**
	 * 1-根据编号加载对应的拍卖对象。
	 * 
	 * @param id
	 *            编号
	 * @return 拍卖对象。
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Auction loadAuctionById(String id) throws ClassNotFoundException, SQLException {
		// The 23 columns are read by position in this order, and the setters below must follow it;
		// the ownId column fills shopId.
		String sql = "select id,name,url,category_id,category_name,ownId,ownName,qty,price,price1,price2,priceChange,bids,bidsChanage,bidBegin,bidEnd,ahead,change,status,createDate,updateDate,version_i,updates_i from "
				+ tableName + " where id = ?";
		PreparedStatement statement = null;
		Auction auction = null;
		try {
			Connection conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setString(1, id);

			ResultSet result = statement.executeQuery();
			// No matching row leaves auction null, which the method returns.
			if (result.next()) {
				auction = new Auction();
				auction.setId(result.getString(1));
				auction.setName(result.getString(2));
				auction.setUrl(result.getString(3));
				auction.setCategoryId(result.getString(4));
				auction.setCategoryName(result.getString(5));
				auction.setShopId(result.getString(6));
				auction.setOwnName(result.getString(7));
				auction.setQty(result.getInt(8));
				// The REAL price columns are read with getFloat, so values narrow to float
				// precision.
				auction.setPrice(result.getFloat(9));
				auction.setPrice1(result.getFloat(10));
				auction.setPrice2(result.getFloat(11));
				auction.setPriceChange(result.getFloat(12));
				auction.setBids(result.getInt(13));
				auction.setBidsChange(result.getInt(14));
				auction.setBidBegin(result.getTimestamp(15));
				auction.setBidEnd(result.getTimestamp(16));
				auction.setAhead(result.getString(17));
				auction.setChange(result.getBoolean(18));
				auction.setStatus(result.getInt(19));
				auction.setCreateDate(result.getTimestamp(20));
				auction.setUpdateDate(result.getTimestamp(21));
				auction.setVersion(result.getInt(22));
				auction.setUpdates(result.getInt(23));
			}
			statement.close();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return auction;
	}

	/**
	 * 2-插入一个<code>Auction</code>到数据库。
	 * 
	 * @param auction
	 *            拍卖对象。
	 * @return 已插入的<code>auction</code>对象。
	 * @throws Exception
	 *             如果没有成功插入。
	 */
	public Auction insertAuction(Auction auction) {
		// The method declares no checked exceptions; any Throwable, including SQLException and the
		// failure Exception below, is caught and passed on unchanged by rethrow.
		try {
			// Placeholder positions 1 to 23 follow the column list, and the setters below bind
			// them in that order.
			String sql = "insert into "
					+ tableName
					+ "(id,name,url,category_id,category_name,ownId,ownName,qty,price,price1,price2,priceChange,bids,bidsChanage,bidBegin,bidEnd,ahead,change,status,createDate,updateDate,version_i,updates_i) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

			PreparedStatement statement = null;
			try {
				Connection conn = getConnection();
				statement = conn.prepareStatement(sql);
				statement.setString(1, auction.getId());
				statement.setString(2, auction.getName());
				statement.setString(3, auction.getUrl());
				statement.setString(4, auction.getCategoryId());
				statement.setString(5, auction.getCategoryName());
				statement.setString(6, auction.getShopId());
				statement.setString(7, auction.getOwnName());
				statement.setInt(8, auction.getQty());
				statement.setFloat(9, auction.getPrice());
				statement.setFloat(10, auction.getPrice1());
				statement.setFloat(11, auction.getPrice2());
				statement.setFloat(12, auction.getPriceChange());
				statement.setInt(13, auction.getBids());
				statement.setInt(14, auction.getBidsChange());
				// bidBegin, bidEnd, createDate and updateDate must be non-null, since getTime is
				// called on each; their columns are also NOT NULL.
				statement.setTimestamp(15, new Timestamp(auction.getBidBegin().getTime()));
				statement.setTimestamp(16, new Timestamp(auction.getBidEnd().getTime()));
				statement.setString(17, auction.getAhead());
				statement.setBoolean(18, auction.isChange());
				statement.setInt(19, auction.getStatus());
				statement.setTimestamp(20, new Timestamp(auction.getCreateDate().getTime()));
				statement.setTimestamp(21, new Timestamp(auction.getUpdateDate().getTime()));
				statement.setInt(22, auction.getVersion());
				statement.setInt(23, auction.getUpdates());

				int ret = statement.executeUpdate();
				// Anything other than exactly one inserted row is treated as a failure and thrown
				// to the caller.
				if (ret != 1) {
					throw new Exception("保存失败");
				}
				statement.close();

			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			return auction;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * 3-更新<code>Auction</code>对象到数据库。
	 * 
	 * @param auction
	 *            拍卖对象。
	 * @return 已更新的<code>auction</code>对象。
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public Auction updateAuction(Auction auction) throws ClassNotFoundException, SQLException {

		// createDate is not in the set list, so an update keeps the row's original creation time;
		// id is bound twice, as the new value at 1 and as the key at 23.
		String sql = "update "
				+ tableName
				+ " set id=?,name=?,url=?,category_id=?,category_name=?,ownId=?,ownName=?,qty=?,price=?,price1=?,price2=?,priceChange=?,bids=?,bidsChanage=?,bidBegin=?,bidEnd=?,ahead=?,change=?,status=?,updateDate=?,version_i=?,updates_i=? "
				+ "where id= ?";

		PreparedStatement statement = null;
		try {
			Connection conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setString(1, auction.getId());
			statement.setString(2, auction.getName());
			statement.setString(3, auction.getUrl());
			statement.setString(4, auction.getCategoryId());
			statement.setString(5, auction.getCategoryName());
			statement.setString(6, auction.getShopId());
			statement.setString(7, auction.getOwnName());
			statement.setInt(8, auction.getQty());
			statement.setFloat(9, auction.getPrice());
			statement.setFloat(10, auction.getPrice1());
			statement.setFloat(11, auction.getPrice2());
			statement.setFloat(12, auction.getPriceChange());
			statement.setInt(13, auction.getBids());
			statement.setInt(14, auction.getBidsChange());
			statement.setTimestamp(15, new Timestamp(auction.getBidBegin().getTime()));
			statement.setTimestamp(16, new Timestamp(auction.getBidEnd().getTime()));
			statement.setString(17, auction.getAhead());
			statement.setBoolean(18, auction.isChange());
			statement.setInt(19, auction.getStatus());
			statement.setTimestamp(20, new Timestamp(auction.getUpdateDate().getTime()));
			statement.setInt(21, auction.getVersion());
			statement.setInt(22, auction.getUpdates());
			statement.setString(23, auction.getId());

			// The updated row count is ignored, so an unknown id changes nothing and the auction
			// is still returned.
			statement.executeUpdate();
			statement.close();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return auction;
	}

	/**
	 * 4-根据<code>id</code>删除相应<code>Auction</code>。
	 * 
	 * @param id
	 *            拍卖编号。
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void deleteAuction(String id) throws ClassNotFoundException, SQLException {
		// Deleting an id that has no row changes nothing and raises no error.
		String sql = "delete from " + tableName + " where id= ?";

		PreparedStatement statement = null;
		try {
			Connection conn = getConnection();
			statement = conn.prepareStatement(sql);
			statement.setString(1, id);
			statement.executeUpdate();
			statement.close();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 5-根据<code>QueryParam</code>列出相应<code>Auction</code>。
	 * 
	 * @param param
	 *            查询参数。
	 * @return 拍卖列表
	 */
	public List listAuction(QueryParam param) {
		// Changes param as a side effect: the select list and table are set on it here, and the
		// total row count is written back after the query.
		List list = new ArrayList();
		PreparedStatement statement = null;
		PreparedStatement countStatement = null;

		try {
			String selectString = "id,name,url,category_id,category_name,ownId,ownName,qty,price,price1,price2,priceChange,bids,bidsChanage,bidBegin,bidEnd,ahead,change,status,createDate,updateDate,version_i,updates_i";
			Connection conn = getConnection();
			// 构造查询字段
			param.setSelect(selectString);
			param.addFrom(tableName);
			String sql = getQuerySQL(param);
			// Built before the paging text is added, so the count covers all matching rows, not
			// just the current page.
			String countingSql = getQueryCountSQL(param);
			// 分页,目前仅仅支持hsqldb (LIMIT 偏移量 条数)
			if (param.isNeedPage()) {
				// Puts HSQLDB's "LIMIT offset count" right after select, with a zero-based page
				// index; page 2 with size 20 gives offset 40 and count 20.
				sql = sql.replace("select",
						"select " + String.format(" LIMIT %d %d", (param.getIndexPage() * param.getPageSize()),
								param.getPageSize()));
			}
			statement = conn.prepareStatement(sql);
			countStatement = conn.prepareStatement(countingSql);
			List<QueryFilter> fitlers = param.getFilters();
			// 设置参数
			for (int i = 0; fitlers != null && i < fitlers.size(); i++) {
				QueryFilter filter = fitlers.get(i);
				Object obj = filter.value;
				statement.setObject(i + 1, obj);
				countStatement.setObject(i + 1, obj);
			}
			// 查询
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				Auction auction = new Auction();
				auction.setId(result.getString(1));
				auction.setName(result.getString(2));
				auction.setUrl(result.getString(3));
				auction.setCategoryId(result.getString(4));
				auction.setCategoryName(result.getString(5));
				auction.setShopId(result.getString(6));
				auction.setOwnName(result.getString(7));
				auction.setQty(result.getInt(8));
				auction.setPrice(result.getFloat(9));
				auction.setPrice1(result.getFloat(10));
				auction.setPrice2(result.getFloat(11));
				auction.setPriceChange(result.getFloat(12));
				auction.setBids(result.getInt(13));
				auction.setBidsChange(result.getInt(14));
				auction.setBidBegin(result.getTimestamp(15));
				auction.setBidEnd(result.getTimestamp(16));
				auction.setAhead(result.getString(17));
				auction.setChange(result.getBoolean(18));
				auction.setStatus(result.getInt(19));
				auction.setCreateDate(result.getTimestamp(20));
				auction.setUpdateDate(result.getTimestamp(21));
				auction.setVersion(result.getInt(22));
				auction.setUpdates(result.getInt(23));
				list.add(auction);
			}
			statement.close();
			// Nulling the reference after a successful close keeps the finally block from closing
			// it again; the same applies to countStatement.
			statement = null;
			// 返回记录数
			ResultSet resultCount = countStatement.executeQuery();
			// totalCounts is left unchanged if the count query returns no row.
			if (resultCount.next()) {
				param.setTotalCounts(resultCount.getInt(1));
			}
			countStatement.close();
			countStatement = null;
		} catch (Exception e) {
			// Any exception, checked or not, leaves the method unchecked via rethrow.
			throw rethrow(e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (countStatement != null) {
				try {
					countStatement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	public String getAuctionIds() {
		// Returns the ids of rows with status 0 or higher, each followed by a comma: ids a and b
		// give "a,b,", and no rows give "".
		StringBuffer ids = new StringBuffer();
		PreparedStatement statement = null;
		try {
			String sql = "select id from " + tableName + " where status>=0";
			Connection conn = getConnection();

			statement = conn.prepareStatement(sql);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				ids.append(result.getString(1));
				ids.append(",");
			}
			statement.close();
		} catch (Exception e) {
			// Errors are printed and swallowed, so a failure returns whatever ids were gathered
			// before it.
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ids.toString();
	}

	protected String getQuerySQL(QueryParam param) {
		// Builds "select <fields> from <tables> [where ...] [order by ...]"; field, table, filter
		// and order names go into the text as given, and only filter values become placeholders.
		StringBuffer sql = new StringBuffer();
		sql.append("select " + param.getSelect());
		sql.append(" from ");
		Iterator iter = param.getFrom().iterator();
		while (iter.hasNext()) {
			sql.append((String) iter.next());
			sql.append(",");
		}
		// Drops the comma left after the last table; an empty from list leaves "from " with
		// nothing after it.
		if (param.getFrom().size() > 0) {
			sql.setLength(sql.length() - 1);
		}
		String operator = "";
		String where = "";
		// 过滤器
		List<QueryFilter> fitlers = param.getFilters();
		// Each filter becomes "(name op ?)" and filters are joined with "and"; status GREATEEQUAL
		// and name LIKE give " (status >=  ?) and  (name like  ?)".
		for (int i = 0; fitlers != null && i < fitlers.size(); i++) {
			QueryFilter filter = fitlers.get(i);
			FilterType type = filter.type;
			String name = filter.name;
			operator = "";
			switch (type) {
			case LIKE:
				operator = " like ";
				break;
			case EQUALS:
				operator = " = ";
				break;
			case GREATETHAN:
				operator = " > ";
				break;
			case GREATEEQUAL:
				operator = " >= ";
				break;
			case LESSTHAN:
				operator = " < ";
				break;
			case LESSEQUAL:
				operator = " <= ";
				break;
			case NOTEQUAL:
				operator = " <> ";
				break;
			case IN:
				operator = " in ";
				break;
			// An unlisted filter type leaves the operator empty, so the name is followed directly
			// by the placeholder.
			default:
				break;
			}
			where += " (" + name + operator + (type == FilterType.IN ? " (?))" : " ?)");
			if (i != param.getFilters().size() - 1) {
				where += " and ";
			}
		}

		// The where text is built either way but only added when isNeedFilter is set, while
		// listAuction binds every filter value; the two must agree.
		if (param.isNeedFilter()) {
			sql.append(" where " + where);
		}

		if (param.isNeedOrder()) {
			sql.append(" order by ");
			String order = "";
			List<QueryOrder> orders = param.getOrders();
			// Orders are joined with " , "; price DESC then bids ASC gives "price desc , bids
			// asc".
			for (int i = 0; orders != null && i < orders.size(); i++) {
				QueryOrder queryO = orders.get(i);
				String name = queryO.name;
				OrderType type = queryO.type;
				// Only ASC and DESC add a clause; any other order type adds just the name-less
				// separator.
				if (type == OrderType.ASC) {
					order += name + " asc";
				}
				if (type == OrderType.DESC) {
					order += name + " desc";
				}
				if (i != orders.size() - 1) {
					order += " , ";
				}
			}
			sql.append(order);
		}

		return sql.toString();
	}

	protected String getQueryCountSQL(QueryParam param) {
		// Mirrors the from and filter logic of getQuerySQL so its placeholders line up with the
		// values listAuction binds; it has no order by and counts the id column.
		StringBuffer sql = new StringBuffer();
		sql.append("select count(id) ");
		sql.append(" from ");
		Iterator iter = param.getFrom().iterator();
		while (iter.hasNext()) {
			sql.append((String) iter.next());
			sql.append(",");
		}
		if (param.getFrom().size() > 0) {
			sql.setLength(sql.length() - 1);
		}
		String operator = "";
		String where = "";
		List<QueryFilter> fitlers = param.getFilters();
		for (int i = 0; fitlers != null && i < fitlers.size(); i++) {
			QueryFilter filter = fitlers.get(i);
			FilterType type = filter.type;
			String name = filter.name;
			operator = "";
			switch (type) {
			case LIKE:
				operator = " like ";
				break;
			case EQUALS:
				operator = " = ";
				break;
			case GREATETHAN:
				operator = " > ";
				break;
			case GREATEEQUAL:
				operator = " >= ";
				break;
			case LESSTHAN:
				operator = " < ";
				break;
			case LESSEQUAL:
				operator = " <= ";
				break;
			case NOTEQUAL:
				operator = " <> ";
				break;
			case IN:
				operator = " in ";
				break;
			default:
				break;
			}
			where += " (" + name + operator + (type == FilterType.IN ? " (?))" : " ?)");
			if (i != param.getFilters().size() - 1) {
				where += " and ";
			}
		}

		// Uses the same isNeedFilter flag as the row query, so both statements expect the same
		// number of bound values.
		if (param.isNeedFilter()) {
			sql.append(" where " + where);
		}
		return sql.toString();
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime and T is inferred as an unchecked type at each call,
		// so a checked exception passes through undeclared; the RuntimeException return type lets
		// callers write "throw rethrow(e)" so the compiler sees that branch end.
		throw (T) thrown;
	}
}
