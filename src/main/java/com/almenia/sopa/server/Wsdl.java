/*
 * Generates the WSDL by string templating. Each operation in SchoolService.OPERATIONS adds request
 * and response schema elements, two messages, a portType operation and a binding operation to four
 * buffers, and one document template then joins them. The SOAP version changes only the binding
 * namespace and the port path. Request fields and response shapes are kept here by hand and must
 * match what SchoolService.call reads and writes.
 */
package com.almenia.sopa.server;

import java.util.List;
import java.util.Map;

/**
 * The WSDL 1.1 document of the school service for one SOAP version: document/literal, one inline
 * schema in SchoolService.NS, and a port at baseUrl + "/v11" or "/v12".
 */
class Wsdl {

    /**
     * The soap prefix is bound to one of these two, so the same binding markup serves as SOAP 1.1
     * or SOAP 1.2.
     */
    private static final String SOAP_11_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String SOAP_12_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";

    /**
     * The children SchoolService.call reads from each request element, in order.
     */
    private static final Map<String, List<String>> REQUEST_FIELDS = Map.of(
            "ListClassrooms", List.of(),
            "GetClassroom", List.of("id"),
            "CreateClassroom", List.of("name"),
            "UpdateClassroom", List.of("id", "name"),
            "DeleteClassroom", List.of("id"),
            "GetClassroomAlumni", List.of("classroomId"),
            "GetAlumnus", List.of("id"),
            "CreateAlumnus", List.of("classroomId", "name", "age"),
            "UpdateAlumnus", List.of("id", "classroomId", "name", "age"),
            "DeleteAlumnus", List.of("id"));

    static String build(String baseUrl, TestServer.Version v) {
        var bindingNs = v == TestServer.Version.V11 ? SOAP_11_BINDING_NS : SOAP_12_BINDING_NS;
        var elements = new StringBuilder();
        var messages = new StringBuilder();
        var portType = new StringBuilder();
        var binding = new StringBuilder();
        for (var op : SchoolService.OPERATIONS) {
            // Every operation needs a REQUEST_FIELDS entry. A missing one makes get return null,
            // and fields then throws NullPointerException.
            elements.append(element(op, fields(REQUEST_FIELDS.get(op))))
                    .append(element(op + "Response", responseContent(op)));
            // %1$s repeats the operation name. For example, GetClassroom gives the messages
            // GetClassroomRequest and GetClassroomResponse, which point at the elements
            // tns:GetClassroom and tns:GetClassroomResponse.
            messages.append("""
                      <wsdl:message name="%1$sRequest"><wsdl:part name="parameters" element="tns:%1$s"/></wsdl:message>
                      <wsdl:message name="%1$sResponse"><wsdl:part name="parameters" element="tns:%1$sResponse"/></wsdl:message>
                    """.formatted(op));
            portType.append("""
                        <wsdl:operation name="%1$s"><wsdl:input message="tns:%1$sRequest"/><wsdl:output message="tns:%1$sResponse"/></wsdl:operation>
                    """.formatted(op));
            // The soapAction is the namespace, a slash and the operation name, the same form
            // TestServerTest sends in SOAPAction or in the 1.2 action parameter.
            binding.append("""
                        <wsdl:operation name="%1$s">
                          <soap:operation soapAction="%2$s/%1$s" style="document"/>
                          <wsdl:input><soap:body use="literal"/></wsdl:input>
                          <wsdl:output><soap:body use="literal"/></wsdl:output>
                        </wsdl:operation>
                    """.formatted(op, SchoolService.NS));
        }
        // Arguments by position: 1 is the namespace, 2 the binding namespace, 3 and 4 the
        // Classroom and Alumnus field sequences, 5 to 8 the four buffers, 9 the escaped base URL
        // and 10 the version title without dots. A title of "1.2" therefore gives the address
        // baseUrl/v12.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <wsdl:definitions name="SchoolService" targetNamespace="%1$s"
                    xmlns:wsdl="http://schemas.xmlsoap.org/wsdl/" xmlns:soap="%2$s"
                    xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:tns="%1$s">
                  <wsdl:types>
                    <xs:schema targetNamespace="%1$s" elementFormDefault="qualified">
                      <xs:complexType name="Classroom"><xs:sequence>%3$s</xs:sequence></xs:complexType>
                      <xs:complexType name="Alumnus"><xs:sequence>%4$s</xs:sequence></xs:complexType>
                %5$s    </xs:schema>
                  </wsdl:types>
                %6$s  <wsdl:portType name="SchoolPortType">
                %7$s  </wsdl:portType>
                  <wsdl:binding name="SchoolBinding" type="tns:SchoolPortType">
                    <soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
                %8$s  </wsdl:binding>
                  <wsdl:service name="SchoolService">
                    <wsdl:port name="SchoolPort" binding="tns:SchoolBinding">
                      <soap:address location="%9$s/v%10$s"/>
                    </wsdl:port>
                  </wsdl:service>
                </wsdl:definitions>
                """.formatted(SchoolService.NS, bindingNs,
                fields(List.of("id", "name")), fields(List.of("id", "classroomId", "name", "age")),
                elements, messages, portType, binding,
                SchoolService.esc(baseUrl), v.title.replace(".", ""));
    }

    /**
     * What each response element holds, as SchoolService.call writes it.
     */
    private static String responseContent(String op) {
        // Appended to a field so it may repeat zero or more times, for the list responses.
        var many = " minOccurs=\"0\" maxOccurs=\"unbounded\"";
        // Checked first, so DeleteClassroom returns a boolean instead of reaching the Classroom
        // rule below.
        if (op.startsWith("Delete")) return field("deleted", "xs:boolean", "");
        if (op.equals("ListClassrooms")) return field("classroom", "tns:Classroom", many);
        if (op.equals("GetClassroomAlumni")) return field("alumnus", "tns:Alumnus", many);
        // Everything else holds one record. GetClassroom, CreateClassroom and UpdateClassroom end
        // in Classroom, while GetAlumnus, CreateAlumnus and UpdateAlumnus fall to alumnus.
        // ListClassrooms ends in Classrooms and is handled above.
        return op.endsWith("Classroom") ? field("classroom", "tns:Classroom", "") : field("alumnus", "tns:Alumnus", "");
    }

    /**
     * The six-space indent and trailing newline make each element fit the %5$s slot of the schema.
     */
    private static String element(String name, String fields) {
        return "      <xs:element name=\"%s\"><xs:complexType><xs:sequence>%s</xs:sequence></xs:complexType></xs:element>\n"
                .formatted(name, fields);
    }

    /**
     * The school's fields in order: names are text, the rest (ids, age) numbers.
     */
    private static String fields(List<String> names) {
        var fields = new StringBuilder();
        for (var name : names) {
            // Only "name" is a string; for example, [id, name] gives id as xs:int, then name as
            // xs:string.
            fields.append(field(name, "name".equals(name) ? "xs:string" : "xs:int", ""));
        }
        return fields.toString();
    }

    private static String field(String name, String type, String occurs) {
        // occurs is appended right after the type attribute, so it must either be empty or begin
        // with a space.
        return "<xs:element name=\"%s\" type=\"%s\"%s/>".formatted(name, type, occurs);
    }
}
