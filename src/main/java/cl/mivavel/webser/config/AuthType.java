package cl.mivavel.webser.config;

/**
 * Authentication of the web server, from the "authentication" setting.
 */
enum AuthType
{
  NONE,
  BASIC,
  DIGEST
}
