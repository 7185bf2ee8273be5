/*
 * Carries one invoice's fields as public mutable members with no behaviour; the amounts are
 * BigDecimal so money values keep exact decimal digits.
 */
package pritatia.cv.krioleventclient.models;

import java.math.BigDecimal;
import java.util.Date;

public class InvoiceData {
    public int id;
    public int invoiceNumber;
    public Date invoiceDate;
    public String customerName;
    public String customerAddress;
    public BigDecimal amountDue;
    public BigDecimal invoiceAmount;
}
