// A stand-in for the PHP MySQL helper (farmer/mysql.php) that com.galronor.jdbc.MySQL posts to, not
// the real thing: Backend serves it at /farmer/mysql.php and it runs the posted SQL for real on
// MariaDB through JDBC. Form fields: host, username, password, database, sql, action.
// action=query   -> {"status":true,"message":[{column:"value",...},...]}
// action=execute -> sql is a JSON array of statements, run in order -> {"status":true,"message":"..."}
// Any error      -> {"status":false,"message":"<error text>"}
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;

public class PhpMySqlHelper {

    static String handle(Map<String, String> p) {
        String action = p.get("action"), sql = p.get("sql");
        try {
            // Loads the driver through this class's loader, so DriverManager accepts it for this caller.
            Class.forName("org.mariadb.jdbc.Driver");
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + p.get("host") + "/" + p.get("database"),
                    p.get("username"), p.get("password")); Statement st = c.createStatement()) {
                if ("query".equals(action)) {
                    JSONArray rows = new JSONArray();
                    try (ResultSet rs = st.executeQuery(sql)) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            JSONObject row = new JSONObject();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                String v = rs.getString(i);
                                row.put(md.getColumnLabel(i), v == null ? JSONObject.NULL : v);
                            }
                            rows.put(row);
                        }
                    }
                    return new JSONObject().put("status", true).put("message", rows).toString();
                }
                if ("execute".equals(action)) {
                    JSONArray statements = new JSONArray(sql);
                    int rows = 0;
                    for (int i = 0; i < statements.length(); i++) {
                        st.execute(statements.getString(i));
                        rows += Math.max(0, st.getUpdateCount());
                    }
                    return new JSONObject().put("status", true)
                            .put("message", "执行成功：" + statements.length() + " 条语句，影响 " + rows + " 行").toString();
                }
                return "{\"status\":false,\"message\":" + JSONObject.quote("unknown action: " + action) + "}";
            }
        } catch (Exception e) {
            return "{\"status\":false,\"message\":" + JSONObject.quote("" + e.getMessage()) + "}";
        }
    }
}
