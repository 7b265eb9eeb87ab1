/*
 * STAND-IN for the program of the shared database framework that loads this connector, which is not
 * in this repository. It does only that program's part: creates the database, inits it, listens to
 * its connection events, hands over host, user name and password, connects, prints the tree from
 * the database down to the entries of every table, and disconnects.
 *
 * Run (with the ALM stand-in started): mvn -q test-compile exec:java -Dexec.mainClass=almstub.LoaderExample
 *     -Dexec.args="<host> <username> <password> [qc|req|tests]"
 */
package almstub;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.IContainerAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCReqDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCTestsDatabase;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoaderExample {

    public static void main(String[] args) throws ConnectionException {
        String kind = argument(args, 3);
        QCDatabase database = "req".equals(kind) ? new QCReqDatabase()
                : "tests".equals(kind) ? new QCTestsDatabase() : new QCDatabase();
        database.init(new DbMsgService());
        database.getEventCtrl().addListener(event -> System.out.println("event " + event.getType() + ": " + event.getMessage()));
        Map<String, String> params = new HashMap<>();
        params.put(QCDatabase.ID_HOST, argument(args, 0));
        params.put(QCDatabase.ID_USERNAME, argument(args, 1));
        params.put(QCDatabase.ID_PASSWORD, argument(args, 2));
        database.setParams(params);
        if (!database.connect())
            return;
        print(database, "");
        database.disconnect();
    }

    private static String argument(String[] args, int index) {
        return index < args.length ? args[index] : null;
    }

    private static void print(IDatabaseItemAdapter item, String indent) throws ConnectionException {
        if (item instanceof ITableAdapter) {
            ITableAdapter table = (ITableAdapter) item;
            List<String> titles = new ArrayList<>();
            for (AttributeAdapter attribute : table.getTableEntryAttributes())
                titles.add(attribute.getTitle());
            System.out.println(indent + "table " + item.getName() + " " + titles);
            printEntries(table.getEntries(), table.getTableEntryAttributes(), indent + "  ");
        } else {
            System.out.println(indent + item.getName());
            for (IDatabaseItemAdapter child : ((IContainerAdapter) item).getChildren())
                print(child, indent + "  ");
        }
    }

    private static void printEntries(List<? extends ITableEntryAdapter> entries, List<AttributeAdapter> attributes,
            String indent) throws ConnectionException {
        for (ITableEntryAdapter entry : entries) {
            StringBuilder line = new StringBuilder(indent + "- " + entry.getName() + ":");
            for (AttributeAdapter attribute : attributes) {
                String value = entry.getAttributeValue(attribute).getString();
                if (!value.isEmpty())
                    line.append(" ").append(attribute.getTitle()).append("=").append(value);
            }
            System.out.println(line);
            printEntries(entry.getEntries(), attributes, indent + "  ");
        }
    }
}
