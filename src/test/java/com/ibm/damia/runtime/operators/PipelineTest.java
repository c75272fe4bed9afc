package com.ibm.damia.runtime.operators;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.damia.runtime.MashupWorkUnitImpl;
import com.ibm.damia.runtime.datamodel.DamiaSequence;
import com.ibm.damia.runtime.datamodel.DamiaTuple;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Import from a string, Extract by XPath (with a namespace and a bound variable), Group. */
class PipelineTest {

    @Test
    void importExtractGroup() throws Exception {
        Import imp = new Import();
        imp.setInputString("<shop region='EU' xmlns:p='urn:p'><p:o><c>A</c><v>1</v></p:o>"
            + "<p:o><c>B</c><v>2</v></p:o><p:o><c>A</c><v>3</v></p:o></shop>");
        imp.setOutvar("$doc");
        Extract region = extract(imp, "@region", "$region");
        Extract values = extract(region, "p:o[c=$cust]/v", "$v");
        Group group = new Group();
        group.setInop(values);
        group.setGroupSeqs(new String[]{"$region"});
        group.setNestSeqs(new String[]{"$v"});

        MashupWorkUnitImpl wu = new MashupWorkUnitImpl();
        wu.init(group, null, Map.of("p", "urn:p"));
        for (BaseOperator op : new BaseOperator[]{imp, region, values, group})
            op.setContext(wu);

        group.bindIn(Map.of("$cust", DamiaSequence.createSequence("$cust", "A")));
        for (int run = 0; run < 2; run++) {   // a closed pipeline opens again
            group.open();
            DamiaTuple t = group.next();
            assertEquals("EU", t.getSequence("$region").getItem(0).getStringValue());
            DamiaSequence v = t.getSequence("$v");
            assertEquals(2, v.numItems());
            assertEquals("1", v.getItem(0).getStringValue());
            assertEquals("3", v.getItem(1).getStringValue());
            assertNull(t.getSequence("$doc"));
            assertNull(group.next());
            group.close();
        }
        group.destroy();
    }

    private static Extract extract(BaseOperator in, String xpath, String out) {
        Extract e = new Extract();
        e.setInop(in);
        e.setInvar("$doc");
        e.setXpath(xpath);
        e.setOutvar(out);
        return e;
    }
}
