package in.renroza.kardamom.database;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single loan record; each update replaces the previous one.
 */
public class EmiDB extends BaseDB {

    public EmiDB(Context context) {
        super(context);
    }

    @Override
    protected JSONArray SelectForUpload() {
        return null;
    }

    @Override
    public String getTableName() {
        return "emi";
    }


    public boolean updateEMI(JSONObject obj) throws Exception {
        // The table is cleared first. A missing required key then throws, which leaves the table
        // empty.
        this.deleteAll();

        ContentValues cv = new ContentValues();
        cv.put("customer_id", obj.getString("customer_id"));
        cv.put("application_id", obj.getString("application_id"));
        cv.put("name", obj.getString("name"));
        cv.put("frequency", obj.getString("frequency"));
        cv.put("interest_rate", obj.getString("interest_rate"));
        cv.put("loan_amount", obj.getString("loan_amount"));
        cv.put("emi", obj.getString("emi"));
        cv.put("loan_tenure", obj.getString("loan_tenure"));
        cv.put("payment_date", obj.getString("payment_date"));
        cv.put("product", obj.getString("product"));

        CreateRecord(cv);

        return true;
    }
}
