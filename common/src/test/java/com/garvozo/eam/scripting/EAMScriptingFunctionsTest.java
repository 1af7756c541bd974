/*
 * Round-trips a BasicAgentInfo nested inside Map<String, List<...>> through
 * EAMScriptingFunctions.SERIALIZER. The type used for both encode and decode is the generic return
 * type of getGroupsAgentsInternal, so the full parameterized type is available on both sides.
 * Equality is checked through toString, and the version's rc value is also checked on its own.
 */
package com.garvozo.eam.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.BasicAgentInfo;
import com.garvozo.ignition.common.model.Version;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EAMScriptingFunctionsTest {

    @Test
    void serializerCarriesAgentInfoThroughItsProtoAdapter() throws Exception {
        BasicAgentInfo info = BasicAgentInfo.getBuilder()
            .setServerId("site1")
            .setName("Site 1")
            .setAgentGroup("North")
            .setPlatformVersion(new Version(8, 1, 33, 2024, 0, 2, false, true))
            .setPlatformEdition("standard")
            .build();
        // getGenericReturnType keeps the Map and List type arguments, which getReturnType would
        // erase.
        Type type = EAMScriptingFunctions.class.getMethod("getGroupsAgentsInternal", Boolean.class, Boolean.class)
            .getGenericReturnType();

        String wire = EAMScriptingFunctions.SERIALIZER.encode(Map.of("North", List.of(info)), type);
        @SuppressWarnings("unchecked")
        BasicAgentInfo back = ((Map<String, List<BasicAgentInfo>>) EAMScriptingFunctions.SERIALIZER.decode(wire, type))
            .get("North").get(0);

        assertEquals(info.toString(), back.toString());
        // The 2 in the sixth Version constructor position is expected back from getRc after
        // decoding.
        assertEquals(2, back.getPlatformVersion().getRc());
    }
}
