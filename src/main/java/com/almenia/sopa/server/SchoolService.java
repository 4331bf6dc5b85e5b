/*
 * Turns a SOAP operation name and its payload element into a response XML fragment. Each operation
 * reads its arguments from the payload, calls the one SchoolRepository this service owns, and
 * renders the result by hand as XML. The result is wrapped in an element named after the operation
 * plus "Response", in the NS namespace. Create and update operations pause before changing data,
 * while reads and deletes do not. Every bad input becomes a client SoapFault.
 */
package com.almenia.sopa.server;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchoolService {

    public static final String NS = "http://sopa.school.example/school";
    /**
     * The operation names that call accepts, one per switch case.
     */
    public static final List<String> OPERATIONS = List.of(
            "ListClassrooms", "GetClassroom", "CreateClassroom", "UpdateClassroom", "DeleteClassroom",
            "GetClassroomAlumni",
            "GetAlumnus", "CreateAlumnus", "UpdateAlumnus", "DeleteAlumnus");
    private static final long WRITE_DELAY_MS = 500;

    /**
     * One repository per service, so the data lasts as long as this service instance.
     */
    private final SchoolRepository repo = new SchoolRepository();

    public String call(String op, Element req) {
        var inner = switch (op) {
            case "ListClassrooms" -> classrooms(repo.listClassrooms());
            case "GetClassroom" -> classroom(repo.getClassroom(intArg(req, "id")));
            case "CreateClassroom" -> {
                // The delay happens before the repository call, so the change only becomes visible
                // after the pause.
                slow();
                yield classroom(repo.createClassroom(strArg(req, "name")));
            }
            case "UpdateClassroom" -> {
                slow();
                yield classroom(repo.updateClassroom(intArg(req, "id"), strArg(req, "name")));
            }
            case "DeleteClassroom" -> {
                repo.deleteClassroom(intArg(req, "id"));
                // Deletes answer with a fixed fragment, because the record no longer exists.
                yield "<deleted>true</deleted>";
            }
            case "GetClassroomAlumni" -> alumni(repo.getClassroomAlumni(intArg(req, "classroomId")));
            case "GetAlumnus" -> alumnus(repo.getAlumnus(intArg(req, "id")));
            case "CreateAlumnus" -> {
                slow();
                yield alumnus(repo.createAlumnus(intArg(req, "classroomId"), strArg(req, "name"), intArg(req, "age")));
            }
            case "UpdateAlumnus" -> {
                slow();
                yield alumnus(repo.updateAlumnus(intArg(req, "id"),
                        intArg(req, "classroomId"), strArg(req, "name"), intArg(req, "age")));
            }
            case "DeleteAlumnus" -> {
                repo.deleteAlumnus(intArg(req, "id"));
                yield "<deleted>true</deleted>";
            }
            // Throwing here ensures op, which is not escaped below, is always one of the known
            // names when the wrapper is built.
            default -> throw SoapFault.client("Unknown operation: " + op);
        };
        // For example, op GetClassroom with id 1 gives <GetClassroomResponse
        // xmlns="…NS…"><classroom><id>1</id><name>1A</name></classroom></GetClassroomResponse>.
        return "<%sResponse xmlns=\"%s\">%s</%sResponse>".formatted(op, NS, inner, op);
    }

    // Text of the first descendant element with the given local name, in any namespace.
    private static String strArg(Element req, String name) {
        // The "*" namespace wildcard makes request prefixes irrelevant; the search runs in
        // document order, so a nested element with the same name that comes first wins.
        NodeList nodes = req.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) throw SoapFault.client("Missing element: " + name);
        return nodes.item(0).getTextContent().trim();
    }

    private static int intArg(Element req, String name) {
        // The text is already trimmed, so " 7 " gives 7; "7a" or a value outside the int range
        // gives a client fault.
        var value = strArg(req, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw SoapFault.client("Element " + name + " is not an integer: " + value);
        }
    }

    // Pauses write operations for WRITE_DELAY_MS.
    private static void slow() {
        try {
            Thread.sleep(WRITE_DELAY_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the operation continues without the rest of the
            // delay.
            Thread.currentThread().interrupt();
        }
    }

    private static String classrooms(List<SchoolRepository.Classroom> list) {
        var sb = new StringBuilder();
        list.forEach(c -> sb.append(classroom(c)));
        return sb.toString();
    }

    private static String classroom(SchoolRepository.Classroom c) {
        // Ids are numbers and need no escaping; names are user text and go through esc.
        return "<classroom><id>" + c.id() + "</id><name>" + esc(c.name()) + "</name></classroom>";
    }

    private static String alumni(List<SchoolRepository.Alumnus> list) {
        var sb = new StringBuilder();
        list.forEach(a -> sb.append(alumnus(a)));
        return sb.toString();
    }

    private static String alumnus(SchoolRepository.Alumnus a) {
        return "<alumnus><id>" + a.id() + "</id><classroomId>" + a.classroomId() + "</classroomId><name>"
                + esc(a.name()) + "</name><age>" + a.age() + "</age></alumnus>";
    }

    /**
     * Escapes text for element content and double-quoted attributes. "&" is handled first so that
     * entities produced here are not escaped again; for example, a<b&c becomes a&lt;b&amp;c.
     */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
