/*
 * Supplies Spanish translations for the Spain locale as a ResourceBundle that
 * ResourceBundle.getBundle finds by the class-name suffix. A static initializer fills one flat
 * string array. Each even index holds an English message key and the next odd index holds its
 * translation, at positions set by an open-addressing hash. handleGetObject recomputes a key's
 * position from its hashCode and probes with a second, derived step until it meets the key or an
 * empty slot. getKeys walks the same array in index order, and getParent exposes the parent bundle
 * that the base class falls back on when a key is missing here.
 */
package com.zenvolor.workflow.i18n;

/**
 * Extends ResourceBundle directly, so it implements handleGetObject and getKeys itself instead of
 * inheriting a map-backed lookup. The base getObject calls handleGetObject first and turns a null
 * result into a search of the parent bundles, throwing MissingResourceException only if none of
 * them has the key.
 */
public class Messages_es_ES extends java.util.ResourceBundle {
    /**
     * Shared by all lookups and enumerations and never written after class initialization. It
     * holds 709 key/value pairs laid out as key, value, key, value. A pair whose key is null is an
     * empty slot, and lookup relies on those empty slots to stop probing for keys that are absent.
     */
    private static final String[] table;
    static {
	// Length 1418 is twice the prime 709 used as the primary modulus in handleGetObject. The
	// constant also serves as the wrap bound there and as the end bound in getKeys, so changing
	// the capacity means changing all of these together, along with every index assigned here.
	String[] t = new String[1418];
	// The empty string hashes to 0, and 0 % 709 is 0, so its primary slot is index 0 and its value
	// sits at index 1. A lookup of "" therefore ends on the first probe.
	t[0] = "";
	// The value of the empty key is a block of newline-separated catalog header fields, such as
	// content type, character set and a plural-forms rule, rather than a user-facing message.
	t[1] = "Project-Id-Version: PACKAGE VERSION\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2016-07-29 18:07+0200\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPO-Revision-Date: 2016-12-19 05:47+0100\nLast-Translator: Jane Doe <jane.doe@translator.example>\nLanguage-Team: Spanish\nLanguage: es\nX-Generator: Zanata 3.9.0\nPlural-Forms: nplurals=2; plural=(n != 1)\n";
	// Keys are the full English MessageFormat patterns, looked up by exact text. In a pattern, two
	// apostrophes yield one literal apostrophe, while a lone one opens a quoted section in which
	// braces are not placeholders. The Spanish value wraps the name in double quotes, which pass
	// through formatting unchanged, so {0} and {1} are still substituted.
	t[8] = "Invitation to organization ''{0}'' in {1}";
	t[9] = "Invitaci\u00f3n a la organizaci\u00f3n \"{0}\" en {1}";
	t[12] = "Yes/No Checkboxes";
	t[13] = "Casillas de S\u00ed/No";
	// Uppercase keys such as this one are distinct from "Yes", "No" or "Open" elsewhere in the
	// table. String.equals is case-sensitive, so only the exact spelling reaches this pair.
	t[14] = "OPEN";
	t[15] = "ABIERTO";
	// Each pair is stored at the even index where its key's probe sequence found a free slot, so
	// these indices are not arbitrary. Moving a pair, or inserting a new key, requires recomputing
	// its slot with the same formulas handleGetObject uses. Otherwise the lookup can reach an
	// empty slot before the key and report it as absent.
	t[18] = "Reverted to: {0}";
	t[19] = "Revertido a: {0}";
	t[20] = "Found {0} admin users to synchronise.";
	t[21] = "Encontrados {0} usuarios administradores para sincronizar.";
	t[36] = "{0} aborted task ''{1}''";
	t[37] = "{0} abort\u00f3 la tarea \"{1}\"";
	t[38] = "Unknown user";
	t[39] = "Usuario desconocido";
	// Placeholder {0} sits in square brackets with {1} in parentheses right after it. Both
	// placeholders and that punctuation must survive in the translation for the formatted output
	// to keep the same shape, as the Spanish text here does.
	t[42] = "* The task [{0}]({1}) (in case ''{2}'') is waiting for you.";
	t[43] = "* La tarea [{0}]({1}) (en el caso ''{2}'') le est\u00e1 esperando.";
	t[48] = "Document ''{0}'' was added";
	t[49] = "El documento \"{0}\" fue a\u00f1adido";
	t[50] = "Model ID";
	t[51] = "ID del modelo";
	// Several short keys map to identical values. They still need their own pairs, because
	// handleGetObject returns null for any key not found in this table, which leaves resolution to
	// the parent chain.
	t[54] = "pd";
	t[55] = "pd";
	t[56] = "Or you can get in touch with us directly by replying to this email.";
	t[57] = "O puede ponerse en contacto con nosotros directamente contestando este correo electr\u00f3nico.";
	t[58] = "Set model state";
	t[59] = "Establecer estado del modelo";
	t[68] = "{0} created task ''{1}''";
	t[69] = "{0} cre\u00f3 la tarea \"{1}\"";
	t[70] = "Body HTML";
	t[71] = "Cuerpo HTML";
	t[72] = "General {0} activities and triggers";
	t[73] = "Actividades generales {0} y accionadores";
	t[74] = "The configured group of groups is not an Active Directory group.";
	t[75] = "El conjunto de grupos configurado no es un grupo del Active Directory.";
	t[76] = "Creator";
	t[77] = "Creador";
	t[78] = "Open tasks";
	t[79] = "Abrir tareas";
	t[80] = "Get up-to-date on {0}";
	t[81] = "Ponerse al d\u00eda en {0}";
	t[84] = "btn";
	t[85] = "btn";
	t[88] = "Links";
	t[89] = "Enlaces";
	t[94] = "User ID type values must be of type ObjectId.";
	t[95] = "Los valores del tipo de la ID del usuario deben ser del tipo ObjectId.";
	t[96] = "Email address";
	t[97] = "Direcci\u00f3n de correo electr\u00f3nico";
	t[98] = "Cc";
	t[99] = "Cc";
	t[104] = "Event summary";
	t[105] = "Resumen del evento";
	t[112] = "Files to upload";
	t[113] = "Archivos para cargar";
	t[116] = "Cannot synchronise LDAP user because of missing mandatory attributes: {0}.";
	t[117] = "No puede sincronizar usuario LDAP porque faltan atributos obligatorios: {0}";
	t[124] = "The document was not created.";
	t[125] = "El documento no ha sido creado.";
	// Arguments are substituted by index. With arguments 30, "A" and "B", the Spanish pattern
	// formats to "Muchas licencias expirarán dentro de los próximos 30 días, para su A
	// organización "B":". The trailing colon is kept, and a list is expected to follow.
	t[126] = "Several licenses will expire within the next {0} days, for your {1} organization ''{2}'':";
	t[127] = "Muchas licencias expirar\u00e1n dentro de los pr\u00f3ximos {0} d\u00edas, para su {1} organizaci\u00f3n \"{2}\":";
	t[128] = "No text input was given.";
	t[129] = "No se ha dado ning\u00fan input para el texto.";
	t[130] = "The owner does not have full access rights.";
	t[131] = "El propietario no posee derechos de acceso completos.";
	t[134] = "Found no users to synchronise.";
	t[135] = "No se encontraron usuarios para sincronizar.";
	t[142] = "Add row to sheet";
	t[143] = "A\u00f1adir una fila a la hoja";
	t[146] = "Cannot execute sub-process action because no sub-process was configured.";
	t[147] = "No puede ejecutar la acci\u00f3n subprocesal porque no se ha configurado ning\u00fan subproceso.";
	// The escaped newline puts a line break inside the message, so the formatted text spans two
	// lines with the {0} argument on the second line.
	t[154] = "Errors in fields:\n{0}";
	t[155] = "Errores en campos: \n{0}";
	t[156] = "Trigger email";
	t[157] = "Correo electr\u00f3nico accionador";
	t[172] = "BPMN";
	t[173] = "BPMN";
	t[178] = "Files to print";
	t[179] = "Archivos para imprimir";
	t[192] = "Field {0} has invalid value: {1}";
	t[193] = "El campo {0} posee un valor inv\u00e1lido: {1}";
	t[194] = "JavaScript";
	t[195] = "JavaScript";
	t[196] = "b";
	t[197] = "b";
	t[200] = "Size In Bytes";
	t[201] = "Tama\u00f1o en Bytes";
	t[204] = "DMN Task";
	t[205] = "Tarea DMN";
	t[208] = "You have not configured a password for the connection.";
	t[209] = "No ha configurado una contrase\u00f1a para la conexi\u00f3n.";
	t[210] = "Revision ID";
	t[211] = "ID de la Revisi\u00f3n";
	t[214] = "Field {0} does not exist.";
	t[215] = "El campo {0} no existe.";
	t[218] = "Case ''{0}''";
	t[219] = "Caso \"{0}\"";
	t[220] = "Group ID type values must be of type ObjectId.";
	t[221] = "Los valores del tipo del ID del grupo deben ser del tipo ObjectId.";
	t[224] = "{0} has invited you to join the organization {1} in {2}. Open this link to join:";
	t[225] = "{0} le ha invitado a unirse a la organizaci\u00f3n {1} en {2}. Abra este enlace para unirse:";
	t[228] = "r";
	t[229] = "r";
	t[230] = "s";
	t[231] = "s";
	t[232] = "t";
	t[233] = "t";
	t[234] = "Reply to";
	t[235] = "Contestar a";
	t[236] = "Delete an existing Salesforce object.";
	t[237] = "Elimina un objeto Salesforce existente.";
	t[244] = "expression";
	t[245] = "expresi\u00f3n";
	t[246] = "Group";
	t[247] = "Grupo";
	t[248] = "Invalid internal value: was {0} ({1}), expected {2}";
	t[249] = "Valor interno inv\u00e1lido: era {0} ({1}), se esperaba {2}";
	t[250] = "Cannot access the attribute \"defaultNamingContext\" of the RootDSE.";
	t[251] = "No puede acceder al atributo \"defaultNamingContext\" del RootDSE.";
	t[252] = "Numbers must be of type Number.";
	t[253] = "Los n\u00fameros deben ser del tipo N\u00famero.";
	t[254] = "Sub-process";
	t[255] = "Subproceso";
	t[256] = "CANCELED";
	t[257] = "CANCELADO";
	t[258] = "unnamed file";
	t[259] = "archivo sin nombre";
	t[260] = "sn";
	t[261] = "sn";
	t[268] = "Reauthorize {0} account";
	t[269] = "Reautorizar cuenta {0}";
	t[270] = "Trigger a Zap.";
	t[271] = "Acciona un Zap.";
	t[274] = "Zenvolor provides certain actions for an integration to the Zenvolor Process Editor.";
	t[275] = "Zenvolor ofrece ciertas acciones para una integraci\u00f3n con el Editor de Procesos Zenvolor.";
	t[278] = "* You''re a candidate for task [{0}]({1}) (in case ''{2}'').";
	t[279] = "* Usted es candidatos para la task [{0}]({1}) (en el caso ''{2}'').";
	t[280] = "Owner";
	t[281] = "Propietario";
	t[282] = "Writable form fields can only specify variables, not fields inside variables.";
	t[283] = "Los campos de formas que se permiten escribir pueden \u00fanicamente especificar variables, pero no campos dentro de las variables.";
	t[284] = "Choices";
	t[285] = "Elecciones";
	t[288] = "Found {0} groups to synchronise.";
	t[289] = "Encontrados {0} grupos para sincronizar.";
	t[294] = "Zenvolor";
	t[295] = "Zenvolor";
	t[298] = "Found {0} unknown admin users which aren't part of the synchronised users group.";
	t[299] = "Encontrados {0} usuarios administradores desconocidos, que no son parte del grupo de usuarios sincronizado.";
	t[300] = "Yes";
	t[301] = "S\u00ed";
	t[302] = "Users";
	t[303] = "Usuarios";
	t[304] = "On {0}, {1} wrote: {2}";
	t[305] = "En {0}, {1} escribi\u00f3: {2}";
	t[306] = "Tasks can be assigned to people or groups. The user might have to submit a form.";
	t[307] = "Las tareas pueden ser asignadas a personas o grupos. El usuario puede tener que enviar una forma.";
	t[312] = "Unknown Variable";
	t[313] = "Variable Desconocida";
	t[314] = "processId";
	t[315] = "processId";
	t[316] = "Add a DMN Task.";
	t[317] = "A\u00f1adir una Tarea DMN.";
	t[320] = "Parallel gateway";
	t[321] = "Portal de acceso paralelo";
	// Argument indices need not follow reading order. Here {2} is printed before {1}, so arguments
	// ("X", "url", "Case 7") produce "* X le mencionó en un comentario en el caso [Case 7](url).",
	// while each translation must keep the same index-to-meaning mapping.
	t[322] = "* {0} mentioned you in a comment on case [{2}]({1}).";
	t[323] = "* {0} le mencion\u00f3 en un comentario en el caso [{2}]({1}).";
	t[324] = "unknown group";
	t[325] = "grupo desconocido";
	t[330] = "Lists";
	t[331] = "Listas";
	t[332] = "You have an open invitation to join the organization {0} in {1}. Open this link to join:";
	t[333] = "Tiene una invitaci\u00f3n abierta para unirse a la organizaci\u00f3n {0} en {1}. Abra este enlace para unirse:";
	t[338] = "Dates";
	t[339] = "Fechas";
	t[340] = "Uploads files to a folder in your Box account.";
	t[341] = "Carga archivos a una carpeta en su cuenta Box.";
	t[344] = "The access to your {0} account has expired.";
	t[345] = "El acceso a su cuenta {0} ha expirado.";
	t[346] = "Hi,";
	t[347] = "Hola,";
	t[348] = "To reset your password, open this link:";
	t[349] = "Para restablecer su contrase\u00f1a, abra este enlace:";
	t[350] = "Zapier Connector";
	t[351] = "Conector Zapier";
	t[352] = "Model state";
	t[353] = "Estado del modelo";
	t[356] = "dctp";
	t[357] = "dctp";
	t[362] = "{0} aborted case ''{1}''";
	t[363] = "{0} abort\u00f3 el caso \"{1}\"";
	t[370] = "Delays the flow by a duration or until a point in time.";
	t[371] = "Demora el flujo por una duraci\u00f3n concreta, o hasta un punto en el tiempo.";
	// The key ends with a space, and equals compares exactly. A caller passing this text without
	// the trailing space gets null from this bundle and falls through to the parent chain.
	t[374] = "The workflow contains unavailable elements: ";
	t[375] = "El workflow contiene elementos no disponibles:";
	t[382] = "Upload or download files from your Box account.";
	t[383] = "Cargar o descargar archivos desde su cuenta Box.";
	t[390] = "The activity type {0} is not available.";
	t[391] = "El tipo de actividad {0} no se encuentra disponible.";
	t[392] = "Access data in form fields or make HTTP requests to external systems using JavaScript.";
	t[393] = "Acceda datos en campos de forma, o haga solicitudes HTTP para sistemas externos utilizando JavaScript.";
	t[394] = "Task ''{0}'' (in case ''{1}'') has been escalated to you.";
	t[395] = "La tarea ''{0}'' (en el caso ''{1}'') ha sido ascendido a usted.";
	t[396] = "Found no admin users to synchronise.";
	t[397] = "No se encontraron usuarios administradores para sincronizar.";
	t[404] = "Could not execute sub-process because it failed to start. Check the variable mappings and that the correct sub-process version is published. {0}";
	t[405] = "No se pudo ejecutar el subproceso porque fall\u00f3 al iniciarse. Compruebe los mapas variables, as\u00ed como que la versi\u00f3n del subproceso correcto est\u00e1 publicado. {0}";
	t[408] = "ID";
	t[409] = "ID";
	t[410] = "Couldn't connect to the directory service.";
	t[411] = "No se pudo conectar al servicio del directorio.";
	t[424] = "No valid license has been selected.";
	t[425] = "No se ha seleccionado ninguna licencia v\u00e1lida.";
	t[428] = "Salesforce";
	t[429] = "Personal de ventas";
	t[430] = "k";
	t[431] = "k";
	t[432] = "Numbers";
	t[433] = "N\u00fameros";
	t[434] = "Process ''{0}''";
	t[435] = "Proceso \"{0}\"";
	t[438] = "fromId";
	t[439] = "fromId";
	t[440] = "You have not configured any administrators to synchronise.";
	t[441] = "No ha configurado ning\u00fan administrador para sincronizar.";
	t[446] = "Cases";
	t[447] = "Casos";
	t[452] = "Upload a file to a folder in Google Drive.";
	t[453] = "Cargar un archivo a una carpeta en Google Drive.";
	t[462] = "Process not found for source {0}";
	t[463] = "Proceso para la fuente {0} no encontrado";
	t[466] = "Unnamed case";
	t[467] = "Caso no nombrado";
	t[474] = "When an email arrives";
	t[475] = "Cuando llega un correo electr\u00f3nico";
	t[476] = "Case ''{0}'' was created";
	t[477] = "Caso ''{0}'' fue creado";
	t[478] = "Thank you for registering to use {0}.";
	t[479] = "Gracias por registrarse para utilizar {0}.";
	t[480] = "Executes a separate process.";
	t[481] = "Ejecuta un proceso separado.";
	t[482] = "The workflow contains inconsistencies: ";
	t[483] = "El workflow contiene inconsistencias:";
	t[484] = "Add an event to a calendar in your Google account.";
	t[485] = "A\u00f1adir un evento al calendario en su cuenta Google.";
	t[486] = "Creates a new Salesforce object.";
	t[487] = "Crea un nuevo objeto Salesforce.";
	t[488] = "Resource type";
	t[489] = "Tipo de recurso";
	t[490] = "Other tasks";
	t[491] = "Otras tareas";
	t[494] = "Process owner";
	t[495] = "Propietario del proceso";
	t[498] = "Model name";
	t[499] = "Nombre del modelo";
	t[518] = "Task ''{0}'' was escalated to several candidates.";
	t[519] = "La tarea \"{0}\" fue escalada a diversos candidatos.";
	t[528] = "Happy workflowing!";
	t[529] = "\u00a1Feliz participaci\u00f3n en el workflow!";
	t[534] = "Please, open your {0} user profile and click on the highlighted account to start the authorization process:";
	t[535] = "Por favor, abra su perfil de usuario {0} y haga click en la cuenta destacada para iniciar el proceso de autorizaci\u00f3n:";
	t[540] = "Upload or download files from your Google Drive account.";
	t[541] = "Cargar o descargar archivos desde su cuenta Google Drive.";
	t[548] = "{0} reopened task ''{1}''";
	t[549] = "{0} reabri\u00f3 la tarea \"{1}\"";
	t[552] = "Email ID type values must be of type ObjectId.";
	t[553] = "Los valores del tipo del ID del correo electr\u00f3nico deben ser del tipo ObjectId.";
	t[554] = "Read Record";
	t[555] = "Dato de Lectura";
	t[564] = "Create object";
	t[565] = "Crear objeto";
	t[566] = "Number of copies";
	t[567] = "N\u00famero de copias";
	t[570] = "Invalid value {0}. Expected one of {1} (or none).";
	t[571] = "Valor inv\u00e1lido {0}. Se esperaba uno de {1} (or none).";
	t[574] = "{0} completed task ''{1}'' with decision {2}";
	t[575] = "{0} complet\u00f3 la tarea \"{1}\" con la decisi\u00f3n {2}";
	t[578] = "Dates must be of type LocalDateTime.";
	t[579] = "Las fechas deben ser del tipo LocalDateTime.";
	t[592] = "Number";
	t[593] = "N\u00famero";
	t[596] = "User Id";
	t[597] = "Id del usuario";
	t[598] = "Zenvolor approval";
	t[599] = "Aprobaci\u00f3n Zenvolor";
	t[602] = "Cannot access the attribute \"rootDomainNamingContext\" of the RootDSE.";
	t[603] = "No puede acceder al atributo \"rootDomainNamingContext\" del RootDSE.";
	t[608] = "Open in Editor";
	t[609] = "Abrir en el Editor";
	t[622] = "Email";
	t[623] = "Correo electr\u00f3nico";
	t[624] = "First name";
	t[625] = "Nombre";
	t[628] = "BPMN control flow elements";
	t[629] = "Elementos del flujo de control BPMN";
	t[630] = "* You''re a candidate for new task [{0}]({1}) (in case ''{2}'').";
	t[631] = "* Usted es candidato para la nueva task [{0}]({1}) (en el caso ''{2}'').";
	t[634] = "Print file";
	t[635] = "Imprimir archivo";
	t[636] = "File size";
	t[637] = "Tama\u00f1o del archivo";
	t[642] = "IDs";
	t[643] = "IDs";
	t[644] = "A trigger instance is required to start the case.";
	t[645] = "Se requiere una instancia del accionador para iniciar el caso.";
	t[648] = "Read an object from Salesforce.";
	t[649] = "Leer un objeto desde Salesforce.";
	t[652] = "You have not configured a URL for the connection.";
	t[653] = "No ha configurado una URL para la conexi\u00f3n.";
	// This pattern is separate from the plain "Hi," key. Keys must match exactly, so the greeting
	// that takes an argument needs its own pair and its own translation.
	t[654] = "Hi {0},";
	t[655] = "Hola {0},";
	t[656] = "className";
	t[657] = "className";
	t[658] = "But you can still join {0} to check it out. Open this link to join:";
	t[659] = "Pero usted a\u00fan puede unirse a {0} para comprobarlo. Abra este enlace para unirse:";
	t[660] = "Zapier";
	t[661] = "Zapier";
	t[662] = "Zenvolor Workflow does not support ''{0}'' BPMN elements.";
	t[663] = "Zenvolor Workflow no ofrece soporte a los elementos BPMN \"{0}\".";
	t[664] = "File";
	t[665] = "Archivo";
	t[666] = "{0} invited you to organization ''{1}'' in {2}";
	t[667] = "{0} le invit\u00f3 a la organizaci\u00f3n \"{1}\" en {2}";
	t[674] = "End";
	t[675] = "Final";
	t[676] = "id";
	t[677] = "id";
	t[678] = "The workflow is null.";
	t[679] = "El workflow es nulo.";
	t[680] = "Element {0} in list is invalid: {1}";
	t[681] = "El elemento {0} en la lista es inv\u00e1lido: {1}";
	t[682] = "Box";
	t[683] = "Caja";
	t[688] = "Document: {0} has been created.";
	t[689] = "Documento: {0} ha sido creado.";
	t[690] = "Money";
	t[691] = "Dinero";
	t[696] = "The trigger is not available.";
	t[697] = "El accionador no est\u00e1 disponible.";
	t[698] = "Web view link";
	t[699] = "Enlace de vista web";
	t[700] = "type";
	t[701] = "tipo";
	t[702] = "Start date";
	t[703] = "Fecha de inicio";
	t[706] = "_id";
	t[707] = "_id";
	t[708] = "Cannot access the attribute \"schemaNamingContext\" of the RootDSE.";
	t[709] = "No puede acceder al atributo \"schemaNamingContext\" del RootDSE.";
	t[712] = "v";
	t[713] = "v";
	t[714] = "Task ''{0}'' (in case ''{1}'') has been escalated and you are a candidate.";
	t[715] = "La tarea ''{0}'' (en el caso ''{1}'') ha sido ascendido, y usted es un candidato.";
	t[716] = "Case ''{0}'' / Process ''{1}''";
	t[717] = "Caso \"{0}\" / Proceso \"{1}\"";
	t[720] = "Users can start this process by completing a form.";
	t[721] = "Los usuarios pueden iniciar este proceso completando una forma.";
	t[722] = "Content type";
	t[723] = "Tipo de contenido";
	t[726] = "Your invitation to {0}";
	t[727] = "Su invitaci\u00f3n para {0}";
	t[728] = "{0} created case ''{1}''";
	t[729] = "{0} cre\u00f3 el caso \"{1}\"";
	t[738] = "Choice";
	t[739] = "Elecci\u00f3n";
	t[740] = "NO";
	t[741] = "NO";
	t[746] = "Create a document from workflow variables and static text. Supports plain text and Microsoft Word documents.";
	t[747] = "Crear un documento desde las variables workflow y texto est\u00e1tico. Ofrece soporte a los textos sencillos, as\u00ed como a los documentos Microsoft Word.";
	t[748] = "Resource ID";
	t[749] = "ID del Recurso";
	t[750] = "Upload file";
	t[751] = "Cargar archivo";
	t[766] = "Groups";
	t[767] = "Grupos";
	t[770] = "You have not configured any users to synchronise.";
	t[771] = "No ha configurado ning\u00fan usuario para sincronizar.";
	t[774] = "You have been automatically added. To switch organization, use the top-right menu that shows your name.";
	t[775] = "Usted ha sido a\u00f1adido autom\u00e1ticamente. Para cambiar la organizaci\u00f3n, utilice el men\u00fa de la parte superior derecha que muestra su nombre.";
	t[776] = "Compare revisions";
	t[777] = "Comparar revisiones ";
	t[786] = "{0} commented ''{1}''";
	t[787] = "{0} coment\u00f3 \"{1}\"";
	t[792] = "Unnamed process";
	t[793] = "Proceso no nombrado";
	t[804] = "No";
	t[805] = "No";
	t[806] = "Task ''{0}'' was escalated to {1}";
	t[807] = "La tarea \"{0}\" ha sido escalada a {1}";
	t[808] = "Intermediate timer event";
	t[809] = "Evento temporal intermedio";
	t[810] = "{0} Notification";
	t[811] = "{0} Notificaci\u00f3n";
	t[814] = "The selected license is expired.";
	t[815] = "La licencia seleccionada ha expirado.";
	t[816] = "* The case ''{0}'' is due on {1} and you have an open task [{2}]({3}).";
	t[817] = "* El caso ''{0}'' vence el {1} y usted tiene una [tarea] abierta [{2}]({3}).";
	t[818] = "Add calendar event";
	t[819] = "A\u00f1adir un evento al calendario";
	t[820] = "es";
	t[821] = "es";
	t[824] = "Send Date";
	t[825] = "Fecha de Env\u00edo";
	t[834] = "This link is valid for four hours.";
	t[835] = "Este enlace es v\u00e1lido para cuatro horas.";
	t[836] = "Task ''{0}'' was created";
	t[837] = "La tarea \"{0}\" fue creada";
	t[838] = "Could not execute sub-process because it would have caused a loop.";
	t[839] = "No se pudo ejecutar el subproceso porque de hacerlo, hubiera causado un bucle.";
	t[840] = "Marks end state of a process flow. End events are optional. A flow also stops automatic when there is no outgoing transition after an action.";
	t[841] = "Marca el estado final de un flujo procesal. Los eventos finales son opcionales. Un flujo tambi\u00e9n se detiene autom\u00e1ticamente cuando no existe una transici\u00f3n de salida tras una acci\u00f3n.";
	t[846] = "Created";
	t[847] = "Creado";
	t[856] = "Anyone can start this process by sending an email.";
	t[857] = "Cualquiera puede iniciar este proceso enviando un correo electr\u00f3nico.";
	t[858] = "Yes/No Checkbox";
	t[859] = "Casilla S\u00ed/No";
	t[862] = "Delete object";
	t[863] = "Eliminar objeto";
	t[864] = "Process participant 1";
	t[865] = "Participante 1 en el proceso";
	t[866] = "Process participant 2";
	t[867] = "Participante 2 en el proceso";
	t[870] = "Reverted to version from {0}";
	t[871] = "Revertido a versi\u00f3n desde {0}";
	t[872] = "Unknown error occurred.";
	t[873] = "Ha sucedido un error desconocido.";
	t[882] = "Deleted processes";
	t[883] = "Procesos eliminados";
	t[884] = "Read object";
	t[885] = "Leer objeto";
	t[886] = "Calendar";
	t[887] = "Calendario";
	t[896] = "Marks the start of a process. Start events are optional. Every action on the diagram that does not have an incoming transition is automatically started when the process starts.";
	t[897] = "Marca el inicio de un proceso. Los eventos de inicio son opcionales. Toda acci\u00f3n en el diagrama que no posea una transici\u00f3n de entrada es autom\u00e1ticamente iniciada cuando se inicie el proceso.";
	// {2} receives a count. The "(s)" suffixes cover singular and plural in one string instead of
	// selecting a form by number.
	t[902] = "* The case [{0}]({1}) has {2} unassigned open task(s) and is due on {3}.";
	t[903] = "* El caso [{0}]({1}) posee {2} tarea(s) abierta(s) y no asignada(s), y vence el {3}.";
	t[906] = "{0} assigned task ''{1}'' to {2}";
	t[907] = "{0} asign\u00f3 la tarea \"{1}\" a {2}";
	t[908] = "{0} added document ''{1}''";
	t[909] = "{0} a\u00f1adi\u00f3 el documento \"{1}\"";
	t[910] = "zenvolorKey";
	t[911] = "zenvolorKey";
	t[920] = "zenretor.systemuser.";
	t[921] = "zenretor.systemuser.";
	t[922] = "{0} daily updates";
	t[923] = "{0} actualizaciones diarias";
	t[928] = "Writable form fields should have an expression containing a variable ID.";
	t[929] = "Los campos de formas que se permiten escribir deber\u00edan poseer una expresi\u00f3n conteniendo una ID variable.";
	t[932] = "Create document";
	t[933] = "Crear documento";
	t[934] = "Update an existing Salesforce object.";
	t[935] = "Actualizar un objeto del Personal de Ventas existente.";
	t[936] = "To continue using {0}, you can either purchase new licenses at:";
	t[937] = "Para continuar utilizando {0} puede adquirir nuevas licencias en:";
	t[944] = "Country";
	t[945] = "Pa\u00eds";
	t[950] = "Show comments";
	t[951] = "Mostrar comentarios";
	t[952] = "Document";
	t[953] = "Documento";
	t[954] = "And here's what happened in other cases:";
	t[955] = "Y \u00e9sto es lo que sucedi\u00f3 en otros casos:";
	t[956] = "Link";
	t[957] = "Enlace";
	t[962] = "Files";
	t[963] = "Archivos";
	t[964] = "* New task [{0}]({1}) (in case ''{2}'') was assigned to you.";
	t[965] = "* Nueva tarea [{0}]({1}) (en el caso ''{2}'') le ha sido asignada a usted.";
	t[972] = "Attachments";
	t[973] = "Adjuntos";
	t[974] = "File ID type values must be of type ObjectId.";
	t[975] = "Los valores del tipo del ID del archivo deben ser del tipo ObjectID.";
	t[976] = "Update object";
	t[977] = "Actualizar objeto";
	t[978] = "Escalation of {0}";
	t[979] = "Escalada de {0}";
	t[980] = "The configured admin user group is not an Active Directory group.";
	t[981] = "El grupo de usuarios administradores configurado no es un grupo del Active Directory.";
	t[990] = "You have not configured a username for the connection.";
	t[991] = "No ha configurado un nombre de usuario para la conexi\u00f3n.";
	t[1006] = "None of the members of the admin user group is part of the synchronised users group.";
	t[1007] = "Ninguno de los miembros del grupo de usuarios administradores es parte del grupo de usuarios sincronizados.";
	t[1008] = "User";
	t[1009] = "Usuario";
	t[1014] = "Your {0} license of type {1} will expire within the next {2} days, for your organization ''{3}''.";
	t[1015] = "Su {0} licencia del tipo {1} expirar\u00e1 dentro de los pr\u00f3ximos {2} d\u00edas para su organizaci\u00f3n \"{3}\".";
	t[1018] = "{0} unassigned task ''{1}''";
	t[1019] = "{0} tarea sin asignar \"{1}\"";
	t[1022] = "* Task [{0}]({1}) (in case ''{2}'') was assigned to you.";
	t[1023] = "* Tarea [{0}]({1}) (en el caso ''{2}'') le fue asignada a usted.";
	t[1028] = "The process {0} was not yet published.";
	t[1029] = "El proceso {0} no ha sido todav\u00eda publicado.";
	t[1030] = "activityId";
	t[1031] = "activityId";
	t[1032] = "Printer";
	t[1033] = "Impresora";
	t[1036] = "Add a row to a spreadsheet in your Google Drive account.";
	t[1037] = "A\u00f1adir una fila a una hoja de c\u00e1lculo en su cuenta Google Drive.";
	t[1038] = "Dictionary entry";
	t[1039] = "Entrada del glosario";
	t[1040] = "Unnamed";
	t[1041] = "No nombrado";
	t[1044] = "Could not assign license to LDAP user {0}.";
	t[1045] = "No se pudo asignar licencia al usuario LDAP {0}";
	t[1046] = "For your {0} workflows to keep on using the {1} integration, you have to reauthorize the access again.";
	t[1047] = "Para que sus {0} workflows puedan seguir utilizando la integraci\u00f3n {1}, debe usted reautorizar el acceso nuevamente.";
	t[1056] = "From name";
	t[1057] = "Del nombre";
	t[1058] = "objectId";
	t[1059] = "objectId";
	t[1060] = "You have not selected any license for the users.";
	t[1061] = "No ha seleccionado ninguna licencia para los usuarios.";
	t[1068] = "Send Email";
	t[1069] = "Enviar Correo electr\u00f3nico";
	t[1070] = "Transfers values from one field to another one.";
	t[1071] = "Transfiere valores de un campo a otro.";
	t[1072] = "Open this link to start collaborating or configure your first process:";
	t[1073] = "Abra este enlace para comenzar la colaboraci\u00f3n o para configurar su primer proceso:";
	t[1076] = "Email addresses";
	t[1077] = "Direcciones de correo electr\u00f3nico";
	t[1078] = "Emails";
	t[1079] = "Correos electr\u00f3nicos";
	t[1086] = "Reply To";
	t[1087] = "Contestar A";
	t[1088] = "YES";
	t[1089] = "S\u00cd";
	t[1090] = "The number of available licenses is insufficient. You want to synchronise {0} users but have only {1} licenses.";
	t[1091] = "El n\u00famero de licencias disponibles es insuficiente. Usted desea sincronizar {0} usuarios pero posee \u00fanicamente {1} licencias.";
	t[1094] = "Completed tasks";
	t[1095] = "Tareas completadas";
	t[1100] = "{0} licenses of type {1} will expire within the next {2} days, for your {3} organization ''{4}''.";
	t[1101] = "{0} licencias del tipo {1} expirar\u00e1n dentro de los pr\u00f3ximos {2} d\u00edas, para su {3} organizaci\u00f3n \"{4}\".";
	t[1104] = "Exclusive gateway";
	t[1105] = "Portal de acceso exclusivo";
	t[1106] = "Thumbnail link";
	t[1107] = "Enlace a la miniatura";
	t[1108] = "No document name chosen.";
	t[1109] = "No se ha elegido ning\u00fan nombre para el documento.";
	t[1112] = "Phone";
	t[1113] = "Tel\u00e9fono";
	t[1114] = "Decides which path to take. Exclusive gateways are also used to join alternative paths back together again.";
	t[1115] = "Decide qu\u00e9 camino tomar. Los portales de acceso exclusivos son tambi\u00e9n utilizados para unir caminos alternativos de nuevo.";
	t[1116] = "There were {0} case ID type variables, but there should be only one.";
	t[1117] = "Hubo {0} variables sobre el tipo del ID de los casos, pero s\u00f3lamente deber\u00eda haber uno.";
	t[1122] = "User task";
	t[1123] = "Tarea del usuario";
	t[1124] = "Here's what happened in cases you were participating in:";
	t[1125] = "Aqu\u00ed est\u00e1 lo que sucedi\u00f3 en los casos en los que usted particip\u00f3:";
	t[1130] = "When a form is submitted";
	t[1131] = "Cuando una forma es enviada";
	t[1140] = "The configured user group does not exist.";
	t[1141] = "El grupo de usuarios configurado no existe.";
	t[1142] = "Trigger a Zap with this Activity.";
	t[1143] = "Acciona un Zap con esta Actividad.";
	t[1144] = "Found {0} without \"mail\" attribute.";
	t[1145] = "Encontrados {0} sin el atributo \"correo\".";
	t[1146] = "Value is not a list.";
	t[1147] = "El valor no es una lista.";
	t[1148] = "From";
	t[1149] = "De";
	t[1150] = "{0} mentioned you in a comment on case [{2}]({1}):";
	t[1151] = "{0} le mencion\u00f3 en un comentario del caso [{2}] ({1}):";
	t[1154] = "Compose an email using data in form fields.";
	t[1155] = "Redactar un correo electr\u00f3nico utilizando informaci\u00f3n de los campos.";
	t[1156] = "Name";
	t[1157] = "Nombre";
	t[1164] = "Mime type";
	t[1165] = "Tipo m\u00edmica";
	t[1166] = "The configured group of groups does not exist.";
	t[1167] = "El conjunto de grupos configurado no existe.";
	t[1170] = "Case ''{0}'' was aborted";
	t[1171] = "Caso \"{0}\" fue abortado";
	t[1176] = "To";
	t[1177] = "A";
	t[1178] = "Status";
	t[1179] = "Estado";
	t[1184] = "Body text";
	t[1185] = "Cuerpo del texto";
	t[1186] = "Last name";
	t[1187] = "Apellido(s)";
	t[1190] = "The value of field {0} cannot be changed.";
	t[1191] = "El valor del campo {0} no puede ser modificado.";
	t[1192] = "CLOSED";
	t[1193] = "CERRADO";
	t[1194] = "Reminder for {0}";
	t[1195] = "Recordatorio para {0}";
	t[1196] = "Starts an {0} case when an approval workflow is started in Zenvolor.";
	t[1197] = "Inicia un caso {0} cuando un workflow de aprobaci\u00f3n es iniciado en Zenvolor.";
	t[1200] = "Thumbnail";
	t[1201] = "Miniatura";
	t[1204] = "Text";
	t[1205] = "Texto";
	t[1210] = "Salesforce.com interactions";
	t[1211] = "interacciones Salesforce.com";
	t[1222] = "Found no groups to synchronise.";
	t[1223] = "No se encontraron grupos para sincronizar.";
	t[1228] = "Links must be of type String.";
	t[1229] = "Los enlaces deben ser del tipo Secuencial.";
	t[1232] = "User {0} has no \"mail\" attribute defined and will not be synchronised.";
	t[1233] = "El usuario {0} no posee ning\u00fan atributo \"correo\" definido, y por ello no ser\u00e1 sincronizado.";
	t[1236] = "The configured user group is not an Active Directory group.";
	t[1237] = "El grupo de usuarios configurado no es un grupo del Active Directory.";
	t[1242] = "Case";
	t[1243] = "Caso";
	t[1244] = "Task ''{0}'' was aborted";
	t[1245] = "La tarea \"{0}\" fue abortada";
	t[1246] = "{0} invited you to organization {1} in {2}.";
	t[1247] = "{0} le invit\u00f3 a la organizaci\u00f3n {1} en {2}";
	t[1252] = "Due date";
	t[1253] = "Fecha de vencimiento";
	t[1254] = "Invitation to {0} cancelled";
	t[1255] = "Invitaci\u00f3n para {0} cancelada";
	t[1258] = "Map variables";
	t[1259] = "Variables del mapa";
	t[1260] = "Amount";
	t[1261] = "Cantidad";
	t[1264] = "Splits the flow in multiple concurrent paths. Parallel gateways are also used to synchronize concurrent paths so that the outgoing transition is only taken once when the last flow arrives in the join.";
	t[1265] = "Separa el flujo en m\u00faltiples caminos concurrentes. Los portales de acceso paralelos tambi\u00e9n son utilizados para sincronizar caminos concurrentes, de tal manera que la transici\u00f3n de salida \u00fanicamente es tomada cuando el \u00faltimo flujo llega a la uni\u00f3n.";
	t[1266] = "Currency";
	t[1267] = "Divisa";
	t[1270] = "The workflow has errors: \n{0}";
	t[1271] = "El workflow posee errores: \n{0}";
	t[1280] = "Texts must be of type String.";
	t[1281] = "Los textos deben ser del tipo Secuencial.";
	t[1284] = "List";
	t[1285] = "Lista";
	t[1286] = "The trigger and no replacement are available.";
	t[1287] = "El accionador y no sustituci\u00f3n est\u00e1n disponibles.";
	t[1288] = "Ad hoc cases";
	t[1289] = "Casos ad hoc";
	t[1290] = "{0} completed task ''{1}''";
	t[1291] = "{0} complet\u00f3 la tarea \"{1}\"";
	t[1292] = "Download URL";
	t[1293] = "Descargar URL";
	t[1294] = "toId";
	t[1295] = "toId";
	t[1296] = "Model";
	t[1297] = "Modelo";
	t[1298] = "Print a file using Google Cloud Print.";
	t[1299] = "Imprimir un archivo utilizando Google Cloud Print.";
	t[1306] = "Unnamed file";
	t[1307] = "Archivo no nombrado";
	t[1308] = "Content Type";
	t[1309] = "Tipo de Contenido";
	t[1310] = "* The task [{0}]({1}) (in case ''{2}'') is open.";
	t[1311] = "* La tarea [{0}]({1}) (en el caso ''{2}'') est\u00e1 abierta.";
	t[1314] = "Bcc";
	t[1315] = "Bcc";
	t[1318] = "Start";
	t[1319] = "Iniciar";
	t[1320] = "Booleans must be of type Boolean.";
	t[1321] = "Booleanos deben ser del tipo Booleano.";
	t[1324] = "Model image";
	t[1325] = "Imagen del modelo";
	t[1328] = "Subject";
	t[1329] = "Sujeto";
	t[1330] = "Date";
	t[1331] = "Fecha";
	t[1332] = "Owner Id";
	t[1333] = "ID del propietario";
	t[1336] = "Here's what happened:";
	t[1337] = "Aqu\u00ed est\u00e1 lo que sucedi\u00f3:";
	t[1338] = "Google Drive";
	t[1339] = "Google Drive";
	t[1340] = "File name";
	t[1341] = "Nombre del archivo";
	t[1342] = "Case ''{0}'' was closed";
	t[1343] = "Caso ''{0}'' fue cerrado";
	t[1344] = "Write Record";
	t[1345] = "Dato de Escritura";
	t[1350] = "Comments";
	t[1351] = "Comentarios";
	t[1352] = "Open this link to check out {0}:";
	t[1353] = "Abra este enlace para comprobar {0}:";
	t[1358] = "{0} password reset";
	t[1359] = "contrase\u00f1a {0} restablecida";
	t[1366] = "Your {0} licenses will expire";
	t[1367] = "Sus {0} licencias expirar\u00e1n";
	t[1374] = "act";
	t[1375] = "act";
	t[1378] = "The configured admin user group does not exist.";
	t[1379] = "El grupo de usuarios administradores configurado no existe.";
	t[1380] = "Copy of {0}";
	t[1381] = "Copia de {0}";
	t[1386] = "{0} licenses of type {1}";
	t[1387] = "{0} licencias del tipo {1}";
	t[1392] = "salesforceKey";
	t[1393] = "salesforceKey";
	t[1396] = "End date";
	t[1397] = "Fecha final";
	t[1400] = "name";
	t[1401] = "nombre";
	t[1402] = "Found {0} users to synchronise.";
	t[1403] = "Encontrados {0} usuarios para sincronizar.";
	t[1404] = "For a diagram in the Zenvolor Process Editor, the state will be set to a configurable value. Attention: This only works with a Zenvolor approval trigger.";
	t[1405] = "Para un diagrama en el Editor de Procesos Zenvolor, el estado ser\u00e1 establecido como un valor configurable. Atenci\u00f3n: \u00c9sto \u00fanicamente funciona con un accionador de aprobaci\u00f3n Zenvolor.";
	t[1406] = "Your invitation to join {0} on {1} was cancelled.";
	t[1407] = "Su invitaci\u00f3n para unirse a {0} en {1} ha sido cancelada.";
	t[1414] = "Case Id";
	t[1415] = "Id del Caso";
	// The array is published only after every slot is set. Class initialization makes the
	// completed table visible to all threads before any method of this class can run.
	table = t;
    }
    /**
     * Returns the translation for key, or null when the key is not in this table so that
     * ResourceBundle.getObject can continue with the parent. A null key throws
     * NullPointerException at hashCode. MissingResourceException is declared, but this method
     * never throws it itself.
     */
    public Object handleGetObject(String key) throws java.util.MissingResourceException {
	// String.hashCode is fixed by the language specification, so the slots laid out in the static
	// initializer stay valid on any JVM.
	int hash = key.hashCode();
	// Masking with 0x7FFFFFFF clears the sign bit, so the remainder is never negative. The modulus
	// binds tighter than the shift, which then doubles the pair number into an even key index.
	// Example: hash -1 masks to 2147483647, 2147483647 % 709 is 637, and 637 << 1 gives index
	// 1274.
	int idx = (hash & 0x7FFFFFFF) % 709 << 1;
	{
	    String e = table[idx];
	    // An empty primary slot proves absence, because a key is only stored further along its
	    // probe sequence when every earlier slot in that sequence is occupied.
	    if (e == null)
		return null;
	    // equals is used rather than == because the caller's string need not be the same instance
	    // as the literal stored in the table.
	    if (key.equals(e))
		return table[idx + 1];
	}
	// double hashing: probe step derived from a second modulus
	int idx2 = ((hash & 0x7FFFFFFF) % 707 + 1) << 1;
	// Runs until it finds the key or hits an empty key slot. The table holds well under 709 keys,
	// and each probe sequence covers every pair, so a sequence for an absent key always reaches an
	// empty slot and the loop ends.
	for (;;) {
	    // One subtraction is enough to wrap, because idx stays below 1418 and idx2 is at most
	    // 1414, so the sum stays below 2836 and lands back in range, still even. Continuing the
	    // example, from 164 the next probe is 338; from 1400 it would be 1574, which wraps to 156.
	    if ((idx += idx2) >= 1418)
		idx -= 1418;
	    String e = table[idx];
	    // Same stop rule as at the primary slot: an empty key slot on this sequence means the key
	    // was never stored.
	    if (e == null)
		return null;
	    // The odd index right after the matching key holds its translation.
	    if (key.equals(e))
		return table[idx + 1];
	}
    }
    /**
     * Enumerates only the keys stored in this table, in array slot order rather than insertion or
     * alphabetical order; keys held by parent bundles are not merged in. The first key returned is
     * the empty header key at index 0. Each call returns a new enumeration with its own cursor
     * over the shared table.
     */
    public java.util.Enumeration getKeys() {
	return new java.util.Enumeration() {
	    // The cursor always points at the next non-null key index, or at 1418 once exhausted.
	    // Keeping that invariant lets hasMoreElements be a plain bound check.
	    private int idx = 0;
	    {
		// The instance initializer advances past any leading empty slots before the first call.
		// With this table it stops at once, because index 0 holds the empty key.
		while (idx < 1418 && table[idx] == null)
		    idx += 2;
	    }
	    public boolean hasMoreElements() {
		// No scanning is needed here, because the cursor already sits on a real key or past the
		// end.
		return idx < 1418;
	    }
	    public Object nextElement() {
		// The key is read before the cursor moves, so the method can return the current key while
		// leaving the cursor on the next filled slot.
		Object key = table[idx];
		// Steps by two to stay on key indexes and skips null pairs. The bound check comes first,
		// so the table is never read at index 1418 while searching.
		do idx += 2; while (idx < 1418 && table[idx] == null);
		return key;
	    }
	};
    }
    /**
     * Returns the protected parent field inherited from ResourceBundle. ResourceBundle.getBundle
     * sets it through setParent when it builds a locale chain, and it stays null if no parent was
     * set.
     */
    public java.util.ResourceBundle getParent() {
	return parent;
    }
}
