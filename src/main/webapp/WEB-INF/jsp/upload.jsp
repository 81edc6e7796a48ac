<%@ include file="head.jspf" %>
<%-- Rendered by GET /upload and GET /upload/book; the form posts back to the address that rendered it. --%>
<c:set var="action" value="${requestScope['javax.servlet.forward.request_uri']}"/>
<c:if test="${empty action}"><c:set var="action" value="${ctx}/upload"/></c:if>
<h1>Upload to batch <c:out value="${batchId}"/></h1>
<form method="post" action="<c:out value='${action}'/>" enctype="multipart/form-data" onsubmit="return sendForm(this)">
<input type="hidden" name="batchId" value="<c:out value='${batchId}'/>"><input type="hidden" name="collectionId" value="<c:out value='${collectionId}'/>">
<p>Link to record id <input name="mappingRecordId"> Supplemental file of media id <input name="srcMediaId"> (leave empty for media and record data)</p>
<p><input type="file" name="file" multiple> <button>Upload</button></p>
</form>
<p><a href="${ctx}/${action eq ctx.concat('/upload/book') ? 'book/' : ''}batch/<c:out value='${batchId}'/>">Back to the batch</a></p>
</body></html>
