/*
 * Answers every request with plain-text debug output, taking the DebugGateway bean from the web
 * application context and printing the lines it returns one per line.
 */
package com.garnorio.core.debug.web;

import com.garnorio.core.debug.DebugGateway;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.FrameworkServlet;

public class DebugServlet extends FrameworkServlet {

    private DebugGateway getDebugGateway() {
        DebugGateway bean = getWebApplicationContext().getBean(DebugGateway.class);
        // When the bean lookup gives null, the parent application context is tried instead.
        if (bean == null && getWebApplicationContext().getParent() != null) {
            bean = getWebApplicationContext().getParent().getBean(DebugGateway.class);
        }
        return bean;
    }

    @Override
    protected void doService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DebugGateway debugData = getDebugGateway();
        response.setContentType("text/plain");
        // Only the parameter names are passed on; their values are ignored when the debug data is
        // chosen.
        List<String> data = debugData.getDebugData(request.getParameterMap().keySet());
        ServletOutputStream stream = response.getOutputStream();
        print(stream, data);
    }

    private void print(ServletOutputStream stream, List<String> list) throws IOException {
        // A null result leaves the plain-text body empty instead of failing.
        if (list != null) {
            for (String line : list) {
                stream.println(line);
            }
        }
    }
}
